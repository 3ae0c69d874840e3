package com.meltenia.data.graphs.temporal;

import java.util.List;

import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;

/**
 * The history of a project's smells and components: each entity has an instant per version.
 */
public class TemporalGraph {

    public TemporalGraph() {
    }

    public TemporalGraph(String graphMLFile) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public TinkerGraph getGraph() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public byte[] toBytes() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void fromBytes(byte[] bytes) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public List<SmellEntityNode> getAllSmells() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
