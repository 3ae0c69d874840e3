package com.meltenia.processors.trackingengine;

public interface IComponentSimilarityScorer {
}
