package com.meltenia.processors.outputengine;

import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.util.List;
import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Graph;

public class TemporalGraphGenerator implements OutputGenerator<Graph> {

    @Override
    public Graph generate(Project project, Version version) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
