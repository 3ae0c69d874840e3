package com.meltenia.data.vcs;

import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.project.Version;

import java.util.List;
import java.util.Map;

public class NoVersionControlSystem implements IVersionControlSystem {

    public NoVersionControlSystem(ProjectLocation location) {
    }

    @Override
    public List<Version> getVersions() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public Version getCurrentVersion() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public void checkout(Version version) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public void restore() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    @Override
    public Map<String, String> getRenamedFiles(Version from, Version to) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
