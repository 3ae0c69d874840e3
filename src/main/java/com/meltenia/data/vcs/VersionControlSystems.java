/*
 * Builds the version control adapter for a location, detecting the kind when asked. call runs the
 * adapters' work and rethrows checked failures.
 */
package com.meltenia.data.vcs;

import com.meltenia.data.project.ProjectLocation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public enum VersionControlSystems {
    GIT, SVN, NO_VCS, AUTO_DETECT;

    /** AUTO_DETECT: Git at or above the location, else an SVN working copy, else Git for a remote, else none. */
    public IVersionControlSystem create(ProjectLocation location, boolean forceCheckout) {
        // The default branch covers NO_VCS, and forceCheckout only reaches the Git adapter.
        return switch (this == AUTO_DETECT ? detect(location) : this) {
            case GIT -> new GitVersionControlSystem(location).setForceCheckout(forceCheckout);
            case SVN -> new SvnVersionControlSystem(location);
            default -> new NoVersionControlSystem(location);
        };
    }

    private static VersionControlSystems detect(ProjectLocation location) {
        Path path = location.getLocation();
        if (path == null) {
            return NO_VCS;
        }
        path = path.toAbsolutePath().normalize();
        // Git is tried before SVN, so a folder inside both is treated as Git.
        if (new FileRepositoryBuilder().findGitDir(path.toFile()).getGitDir() != null) {
            return GIT;
        }
        // Walks from the location up to the file system root, looking for a .svn folder.
        for (Path p = path; p != null; p = p.getParent()) {
            if (Files.isDirectory(p.resolve(".svn"))) {
                return SVN;
            }
        }
        return location.getRemoteLocation() != null ? GIT : NO_VCS;
    }

    static <T> T call(String action, Callable<T> call) {
        try {
            return call.call();
        } catch (RuntimeException e) {
            // Unchecked exceptions pass through as they are. Checked ones become
            // IllegalStateException, for example "Cannot update /w to r5:" followed by the cause's
            // message.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot " + action + ": " + e.getMessage(), e);
        }
    }
}
