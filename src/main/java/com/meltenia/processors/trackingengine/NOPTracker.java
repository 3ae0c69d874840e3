/*
 * A tracker that does nothing, leaving the project's temporal graph untouched.
 */
package com.meltenia.processors.trackingengine;

import com.meltenia.data.project.Project;

public class NOPTracker implements TrackerProcessor {

    @Override
    public void process(Project project) {
    }
}
