/*
 * Writes the whole graph's bytes on every call and ignores first, so each call yields one complete
 * serialization; that suits per-version files.
 */
package com.meltenia.processors.outputengine;

import com.meltenia.data.graphs.depend.DependencyGraph;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.tinkerpop.gremlin.structure.Graph;

public class GraphMLGraphWriter implements OutputWriter<Graph> {

    @Override
    public void write(Graph graph, OutputStream out, boolean first) throws IOException {
        out.write(DependencyGraph.toBytes(graph));
    }
}
