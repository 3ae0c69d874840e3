/*
 * Takes renames from the current version's version control system, and reports none when the
 * version has no such system.
 */
package com.meltenia.processors.trackingengine;

import com.meltenia.data.project.Version;

import java.util.Map;

/** The files the version control system reports as renamed. */
public class DiffComponentSimilarityScorer implements IComponentSimilarityScorer {

    @Override
    public Map<String, String> getRenamedPaths(Version previous, Version current) {
        return current.getVersionControlSystem() == null ? Map.of()
                : current.getVersionControlSystem().getRenamedFiles(previous, current);
    }
}
