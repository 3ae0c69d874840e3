package com.meltenia.processors.trackingengine;

public interface ISmellSimilarityScorer {
}
