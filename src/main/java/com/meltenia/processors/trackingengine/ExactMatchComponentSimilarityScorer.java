/*
 * Reports no renames, so a component continues only under an unchanged type and name.
 */
package com.meltenia.processors.trackingengine;

import com.meltenia.data.project.Version;

import java.util.Map;

public class ExactMatchComponentSimilarityScorer implements IComponentSimilarityScorer {

    @Override
    public Map<String, String> getRenamedPaths(Version previous, Version current) {
        return Map.of();
    }
}
