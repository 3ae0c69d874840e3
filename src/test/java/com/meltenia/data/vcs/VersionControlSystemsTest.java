package com.meltenia.data.vcs;

import static org.junit.jupiter.api.Assertions.*;

import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.project.Version;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

class VersionControlSystemsTest {

    @TempDir
    Path dir;

    @Test
    void git() throws Exception {
        Path a = Files.createDirectories(dir.resolve("repo/src")).resolve("A.java");
        Git git = Git.init().setInitialBranch("main").setDirectory(dir.resolve("repo").toFile()).call();
        for (String text : List.of("v1", "")) {
            if (text.isEmpty()) {
                Files.move(a, a.resolveSibling("B.java"));
            } else {
                Files.writeString(a, text);
            }
            git.add().addFilepattern(".").call();
            git.commit().setAll(true).setMessage(text).call();
        }
        GitVersionControlSystem vcs = new GitVersionControlSystem(new ProjectLocation(a.getParent()));
        List<Version> versions = vcs.getVersions();
        assertEquals(Map.of("A.java", "B.java"), vcs.getRenamedFiles(versions.get(0), versions.get(1)));

        Files.writeString(a.resolveSibling("B.java"), "dirty");
        assertThrows(IllegalStateException.class, () -> vcs.checkout(versions.get(0)));
        vcs.setForceCheckout(true);
        vcs.checkout(versions.get(0));
        assertEquals("v1", Files.readString(a));
        vcs.restore();
        assertEquals("refs/heads/main", git.getRepository().getFullBranch());

        ProjectLocation clone = new ProjectLocation(dir.resolve("clone"));
        clone.setRemoteLocation(dir.resolve("repo").toUri().toURL());
        assertEquals(versions.get(1).getVersionId(),
                new GitVersionControlSystem(clone).getCurrentVersion().getVersionId());
    }

    @Test
    void svn() throws Exception {
        SVNClientManager svn = SVNClientManager.newInstance();
        SVNURL url = SVNRepositoryFactory.createLocalRepository(dir.resolve("repo").toFile(), true, false);
        for (String name : List.of("a", "b")) {
            svn.getCommitClient().doMkDir(new SVNURL[] {url.appendPath(name, false)}, name);
        }
        Path wc = dir.resolve("wc");
        svn.getUpdateClient().doCheckout(url, wc.toFile(), SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY,
                false);
        SvnVersionControlSystem vcs = new SvnVersionControlSystem(new ProjectLocation(wc));
        List<Version> versions = vcs.getVersions();
        assertEquals(List.of("1", "2"), versions.stream().map(Version::getVersionId).toList());
        vcs.checkout(versions.get(0));
        assertFalse(Files.exists(wc.resolve("b")));
    }
}
