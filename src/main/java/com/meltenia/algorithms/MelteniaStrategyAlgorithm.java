package com.meltenia.algorithms;

/**
 * A named, interchangeable step of the analysis, chosen by name in the configuration.
 */
public interface MelteniaStrategyAlgorithm {

    String getName();

    Type getType();

    enum Type { VERSION_ENUMERATOR, SMELL_DETECTOR, SMELL_CHARACTERISTIC, TRACKER }
}
