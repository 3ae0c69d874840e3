package com.meltenia.processors.trackingengine;

public class ExactMatchComponentSimilarityScorer implements IComponentSimilarityScorer {
}
