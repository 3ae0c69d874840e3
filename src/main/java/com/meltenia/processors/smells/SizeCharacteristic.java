package com.meltenia.processors.smells;

import com.meltenia.data.graphs.depend.DependencyGraph;

public class SizeCharacteristic implements IGraphProcessor {

    @Override
    public String getName() {
        return "Size";
    }

    @Override
    public Type getType() {
        return Type.SMELL_CHARACTERISTIC;
    }

    @Override
    public void process(DependencyGraph graph) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
