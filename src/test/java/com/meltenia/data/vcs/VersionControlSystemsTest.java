/*
 * Exercises Git support on a temporary repository: rename detection between commits, checkout
 * blocked by local changes unless forced, restoring the branch, and cloning from a remote.
 */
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

class VersionControlSystemsTest {

    @TempDir
    Path dir;

    @Test
    void git() throws Exception {
        Path a = Files.createDirectories(dir.resolve("repo/src")).resolve("A.java");
        Git git = Git.init().setInitialBranch("main").setDirectory(dir.resolve("repo").toFile()).call();
        // Two commits: the first writes A.java with text v1, the second renames it to B.java under
        // an empty message.
        for (String text : List.of("v1", "")) {
            if (text.isEmpty()) {
                Files.move(a, a.resolveSibling("B.java"));
            } else {
                Files.writeString(a, text);
            }
            git.add().addFilepattern(".").call();
            git.commit().setAll(true).setMessage(text).call();
        }
        // The location is the src folder inside the repository, and the renamed paths are expected
        // relative to it.
        GitVersionControlSystem vcs = new GitVersionControlSystem(new ProjectLocation(a.getParent()));
        List<Version> versions = vcs.getVersions();
        assertEquals(Map.of("A.java", "B.java"), vcs.getRenamedFiles(versions.get(0), versions.get(1)));

        // An uncommitted change must block checkout until forcing is on; the forced checkout
        // brings back A.java with its first text.
        Files.writeString(a.resolveSibling("B.java"), "dirty");
        assertThrows(IllegalStateException.class, () -> vcs.checkout(versions.get(0)));
        vcs.setForceCheckout(true);
        vcs.checkout(versions.get(0));
        assertEquals("v1", Files.readString(a));
        // restore must return the working copy to the main branch.
        vcs.restore();
        assertEquals("refs/heads/main", git.getRepository().getFullBranch());

        // A location with a remote URL and no local folder gets cloned, and its current version
        // must be the latest commit.
        ProjectLocation clone = new ProjectLocation(dir.resolve("clone"));
        clone.setRemoteLocation(dir.resolve("repo").toUri().toURL());
        assertEquals(versions.get(1).getVersionId(),
                new GitVersionControlSystem(clone).getCurrentVersion().getVersionId());
    }
}
