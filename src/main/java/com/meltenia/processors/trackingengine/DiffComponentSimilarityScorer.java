package com.meltenia.processors.trackingengine;

public class DiffComponentSimilarityScorer implements IComponentSimilarityScorer {
}
