/*
 * Reconciles the versions a strategy found with those the project already stores, so every
 * strategy hands back the project's existing objects for known ids and gives new ones an index.
 */
package com.meltenia.data.ves;

import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ProjectVersions {

    /** The project's own Version for each id it holds, else the found one; an index of 0 is the next one. */
    static List<Version> of(Project project, List<Version> found) {
        Map<String, Version> held = new HashMap<>();
        // Starts at 0, so in a project with no versions the first new version gets index 1.
        long greatest = 0;
        for (Version version : project.getVersions()) {
            held.putIfAbsent(version.getVersionId(), version);
            greatest = Math.max(greatest, version.getVersionIndex());
        }
        List<Version> versions = new ArrayList<>();
        for (Version version : found) {
            // putIfAbsent returns null only for an id found neither in the project nor earlier in
            // the found list; a repeated id maps to its first Version.
            if (held.putIfAbsent(version.getVersionId(), version) == null) {
                if (version.getVersionIndex() <= 0) {
                    // The found Version is changed in place. Example: project indices 1 and 3; a
                    // new version with index 0 gets 4, and a later one with index 7 keeps 7 and
                    // raises greatest to 7.
                    version.setVersionIndex(greatest + 1);
                }
                greatest = Math.max(greatest, version.getVersionIndex());
            }
            // A repeated id is added again, so the result has one entry per found element.
            versions.add(held.get(version.getVersionId()));
        }
        return versions;
    }
}
