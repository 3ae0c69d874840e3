package com.meltenia.data.vcs;

import com.meltenia.data.project.Version;

import java.util.List;
import java.util.Map;

public interface IVersionControlSystem {

    /** The versions of the project, oldest first, with their ids and dates. */
    List<Version> getVersions();

    /**
     * The last, newest version; throws IndexOutOfBoundsException when there are none.
     */
    default Version getCurrentVersion() {
        List<Version> versions = getVersions();
        return versions.get(versions.size() - 1);
    }

    void checkout(Version version);

    /** Back to where the work tree was before the first checkout. */
    void restore();

    /** Old to new relative path of each file renamed between the two versions; none unless traced. */
    default Map<String, String> getRenamedFiles(Version from, Version to) {
        // For systems that do not trace renames.
        return Map.of();
    }
}
