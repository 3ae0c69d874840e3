package com.meltenia.processors.trackingengine;

import com.meltenia.data.project.Version;

import java.util.Map;

/**
 * EntityTracker uses these renames only for previous components not matched by name.
 */
public interface IComponentSimilarityScorer {

    /** Old to new relative path of the files whose components count as the same one. */
    Map<String, String> getRenamedPaths(Version previous, Version current);
}
