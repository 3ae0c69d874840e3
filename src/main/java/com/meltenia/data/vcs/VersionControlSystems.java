package com.meltenia.data.vcs;

import com.meltenia.data.project.ProjectLocation;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public enum VersionControlSystems {
    GIT, SVN, NO_VCS, AUTO_DETECT;

    /**
     * The version control system of this kind for the location. AUTO_DETECT picks Git when a repository
     * is at or above the location, else SVN for a working copy, else Git when a remote is given (it is
     * cloned), else none. forceCheckout lets Git check out over a dirty work tree.
     */
    public IVersionControlSystem create(ProjectLocation location, boolean forceCheckout) {
        switch (this == AUTO_DETECT ? detect(location) : this) {
            case GIT:
                GitVersionControlSystem git = new GitVersionControlSystem(location);
                git.setForceCheckout(forceCheckout);
                return git;
            case SVN:
                return new SvnVersionControlSystem(location);
            default:
                return new NoVersionControlSystem(location);
        }
    }

    private static VersionControlSystems detect(ProjectLocation location) {
        Path path = location.getLocation();
        if (path == null) {
            return NO_VCS;
        }
        path = path.toAbsolutePath().normalize();
        if (new FileRepositoryBuilder().findGitDir(path.toFile()).getGitDir() != null) {
            return GIT;
        }
        for (Path p = path; p != null; p = p.getParent()) {
            if (Files.isDirectory(p.resolve(".svn"))) {
                return SVN;
            }
        }
        return location.getRemoteLocation() != null ? GIT : NO_VCS;
    }
}
