/*
 * Gives each pluggable algorithm a name and a role for lookup.
 */
package com.meltenia.algorithms;

public interface MelteniaStrategyAlgorithm {

    String getName();

    Type getType();

    enum Type { VERSION_ENUMERATOR, SMELL_DETECTOR, SMELL_CHARACTERISTIC, TRACKER }
}
