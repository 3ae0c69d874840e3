package com.meltenia.data.vcs;

import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.project.Version;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/** A project without version control: its files as they are, as the one version "current". */
public class NoVersionControlSystem implements IVersionControlSystem {

    public NoVersionControlSystem(ProjectLocation location) {
    }

    @Override
    public List<Version> getVersions() {
        return List.of(getCurrentVersion());
    }

    @Override
    public Version getCurrentVersion() {
        return new Version("current", 0, LocalDate.now().toString());
    }

    @Override
    public void checkout(Version version) {
    }

    @Override
    public void restore() {
    }

    @Override
    public Map<String, String> getRenamedFiles(Version from, Version to) {
        return Map.of();
    }
}
