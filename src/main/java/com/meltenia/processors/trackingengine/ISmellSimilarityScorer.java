package com.meltenia.processors.trackingengine;

import java.util.Set;

/**
 * EntityTracker matches two smells only when the score is 0.5 or more.
 */
public interface ISmellSimilarityScorer {

    /** How alike two smells of the same kind are, in [0, 1], from the names of the components they affect. */
    double score(Set<String> previousAffected, Set<String> currentAffected);
}
