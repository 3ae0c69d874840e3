package com.meltenia.data.vcs;

import com.meltenia.data.project.ProjectLocation;

public enum VersionControlSystems {
    GIT, SVN, NO_VCS, AUTO_DETECT;

    /** The version control system of this kind for the location. */
    public IVersionControlSystem create(ProjectLocation location) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
