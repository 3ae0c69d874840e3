/*
 * Serves folders without version control. The location is ignored, each call builds a single
 * version with index 0 and today's ISO date, and checkout and restore do nothing.
 */
package com.meltenia.data.vcs;

import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.project.Version;

import java.time.LocalDate;
import java.util.List;

/** One version, "current", dated today. */
public class NoVersionControlSystem implements IVersionControlSystem {

    public NoVersionControlSystem(ProjectLocation location) {
    }

    @Override
    public List<Version> getVersions() {
        return List.of(new Version("current", 0, LocalDate.now().toString()));
    }

    @Override
    public void checkout(Version version) {
    }

    @Override
    public void restore() {
    }
}
