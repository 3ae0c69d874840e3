/*
 * Scores smell likeness as the Jaccard index: shared names divided by all names.
 */
package com.meltenia.processors.trackingengine;

import java.util.HashSet;
import java.util.Set;

public class JaccardSmellSimilarityScorer implements ISmellSimilarityScorer {

    @Override
    public double score(Set<String> previousAffected, Set<String> currentAffected) {
        Set<String> union = new HashSet<>(previousAffected);
        union.addAll(currentAffected);
        // Two empty sets score 0; {A,B} against {B,C} shares one of three names, giving 1/3.
        return union.isEmpty() ? 0 : (double) previousAffected.stream().filter(currentAffected::contains).count() / union.size();
    }
}
