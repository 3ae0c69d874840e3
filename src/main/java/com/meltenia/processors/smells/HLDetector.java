package com.meltenia.processors.smells;

import com.meltenia.data.graphs.depend.DependencyGraph;

public class HLDetector implements IGraphProcessor {

    @Override
    public String getName() {
        return "HL";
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
