package com.meltenia.processors.trackingengine;

public class JaccardSmellSimilarityScorer implements ISmellSimilarityScorer {
}
