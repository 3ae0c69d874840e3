package com.meltenia.processors.smells;

import com.meltenia.data.graphs.depend.DependencyGraph;

public class CDDetector implements IGraphProcessor {

    @Override
    public String getName() {
        return "CD";
    }

    @Override
    public Type getType() {
        return Type.SMELL_DETECTOR;
    }

    @Override
    public void process(DependencyGraph graph) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
