/*
 * Strategy for linking versions over time; each tracker is named after its class and reports the
 * tracker type.
 */
package com.meltenia.processors.trackingengine;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.project.Project;

public interface TrackerProcessor extends MelteniaStrategyAlgorithm {

    void process(Project project);

    @Override
    default String getName() {
        return getClass().getSimpleName();
    }

    @Override
    default Type getType() {
        return Type.TRACKER;
    }
}
