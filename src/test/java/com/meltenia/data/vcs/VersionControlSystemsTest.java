package com.meltenia.data.vcs;

import static org.junit.jupiter.api.Assertions.*;

import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.project.Version;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

class VersionControlSystemsTest {

    @TempDir
    Path dir;

    private IVersionControlSystem detect(Path location) {
        return VersionControlSystems.AUTO_DETECT.create(new ProjectLocation(location), false);
    }

    @Test
    void git() throws Exception {
        Path a = Files.createDirectories(dir.resolve("repo/src")).resolve("A.java");
        Git git = Git.init().setInitialBranch("main").setDirectory(dir.resolve("repo").toFile()).call();
        for (String date : List.of("2020-01-01", "2020-02-01", "2020-03-01")) {
            if (date.endsWith("3-01")) {
                Files.move(a, a.resolveSibling("B.java"));
            } else {
                Files.writeString(a, date);
            }
            git.add().addFilepattern(".").call();
            git.add().addFilepattern(".").setUpdate(true).call();
            PersonIdent who = new PersonIdent("a", "a@b", Instant.parse(date + "T23:00:00Z"), ZoneOffset.ofHours(5));
            git.commit().setMessage(date).setAuthor(who).setCommitter(who).call();
        }
        IVersionControlSystem vcs = detect(a.getParent());
        List<Version> versions = vcs.getVersions();
        assertEquals(List.of("2020-01-01", "2020-02-01", "2020-03-01"),
                versions.stream().map(Version::getVersionDate).toList());
        assertEquals(versions.get(2).getVersionId(), vcs.getCurrentVersion().getVersionId());
        assertEquals(Map.of("A.java", "B.java"), vcs.getRenamedFiles(versions.get(1), versions.get(2)));
        assertEquals(Map.of(), vcs.getRenamedFiles(versions.get(0), versions.get(1)));

        vcs.checkout(versions.get(0));
        Files.writeString(a, "dirty");
        assertThrows(IllegalStateException.class, () -> vcs.checkout(versions.get(1)));
        ((GitVersionControlSystem) vcs).setForceCheckout(true);
        vcs.checkout(versions.get(1));
        assertEquals("2020-02-01", Files.readString(a));
        vcs.restore();
        assertEquals("refs/heads/main", git.getRepository().getFullBranch());
        assertFalse(Files.exists(a));

        ProjectLocation clone = new ProjectLocation(dir.resolve("clone"));
        clone.setRemoteLocation(dir.resolve("repo").toUri().toURL());
        assertEquals(versions.get(2).getVersionId(),
                VersionControlSystems.GIT.create(clone, false).getCurrentVersion().getVersionId());
        assertInstanceOf(NoVersionControlSystem.class, detect(dir));
    }

    @Test
    void svn() throws Exception {
        SVNClientManager svn = SVNClientManager.newInstance();
        File wc = dir.resolve("wc").toFile();
        svn.getUpdateClient().doCheckout(SVNRepositoryFactory.createLocalRepository(dir.resolve("repo").toFile(),
                true, false), wc, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
        Path a = wc.toPath().resolve("A.java");
        for (String text : List.of("v1", "v2", "v3")) {
            Files.writeString(a, text);
            if (text.equals("v1")) {
                svn.getWCClient().doAdd(a.toFile(), false, false, false, SVNDepth.EMPTY, false, false);
            }
            svn.getCommitClient().doCommit(new File[] {wc}, false, text, null, null, false, false, SVNDepth.INFINITY);
        }
        IVersionControlSystem vcs = detect(wc.toPath());
        List<Version> versions = vcs.getVersions();
        assertEquals(List.of("1", "2", "3"), versions.stream().map(Version::getVersionId).toList());
        assertEquals("3", vcs.getCurrentVersion().getVersionId());
        vcs.checkout(versions.get(0));
        assertEquals("v1", Files.readString(a));
        vcs.restore();
        assertEquals("v3", Files.readString(a));
    }
}
