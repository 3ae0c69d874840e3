package com.meltenia.processors.trackingengine;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.project.Project;

/**
 * Follows smells and components from the project's last analysed version to its next one.
 */
public interface TrackerProcessor extends MelteniaStrategyAlgorithm {

    void process(Project project);

    @Override
    default Type getType() {
        return Type.TRACKER;
    }
}
