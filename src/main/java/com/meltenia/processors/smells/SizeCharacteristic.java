package com.meltenia.processors.smells;

import com.meltenia.data.graphs.depend.DependencyGraph;

/**
 * The number of components a smell affects, as the Integer property "Size".
 */
public class SizeCharacteristic implements IGraphProcessor {

    private static final String SIZE = "Size";

    @Override
    public String getName() {
        return SIZE;
    }

    @Override
    public Type getType() {
        return Type.SMELL_CHARACTERISTIC;
    }

    @Override
    public void process(DependencyGraph graph) {
        // Must run after the detectors, because only smells already on the graph get a size.
        graph.getArchSmells().forEach(s -> s.setProperty(SIZE, s.getAffectedComponents().size()));
    }
}
