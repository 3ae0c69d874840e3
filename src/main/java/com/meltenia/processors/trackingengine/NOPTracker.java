package com.meltenia.processors.trackingengine;

import com.meltenia.data.project.Project;

/**
 * Tracks nothing.
 */
public class NOPTracker implements TrackerProcessor {

    @Override
    public String getName() {
        return "NOPTracker";
    }

    @Override
    public void process(Project project) {
    }
}
