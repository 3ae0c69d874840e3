package com.meltenia.processors.outputengine;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.io.graphml.GraphMLWriter;

public class GraphMLGraphWriter implements OutputWriter<Graph> {

    @Override
    public void write(Graph graph, OutputStream out, boolean first) throws IOException {
        GraphMLWriter.build().normalize(true).create().writeGraph(out, graph);
    }
}
