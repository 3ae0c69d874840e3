package com.meltenia.processors.smells;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.graphs.depend.DependencyGraph;

/**
 * A smell detector or smell characteristic: adds its results to the graph.
 */
public interface IGraphProcessor extends MelteniaStrategyAlgorithm {

    /**
     * Results are added to the graph itself. Nothing is returned.
     */
    void process(DependencyGraph graph);
}
