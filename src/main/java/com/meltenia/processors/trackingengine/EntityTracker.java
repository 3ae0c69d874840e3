package com.meltenia.processors.trackingengine;

import com.meltenia.data.project.Project;

public class EntityTracker implements TrackerProcessor {

    public EntityTracker() {
        this(new JaccardSmellSimilarityScorer(), new ExactMatchComponentSimilarityScorer());
    }

    public EntityTracker(ISmellSimilarityScorer smellScorer, IComponentSimilarityScorer componentScorer) {
    }

    @Override
    public String getName() {
        return "EntityTracker";
    }

    @Override
    public void process(Project project) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
