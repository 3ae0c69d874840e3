package com.meltenia.data.graphs.temporal;

import com.syncleus.ferma.AbstractVertexFrame;

import java.util.ArrayList;
import java.util.List;

import org.apache.tinkerpop.gremlin.structure.Direction;

public class SmellEntityNode extends AbstractVertexFrame {

    public String getSmellType() {
        return getProperty(TemporalGraph.SMELL_TYPE);
    }

    public String getAffectedComponentType() {
        return getProperty(TemporalGraph.AFFECTED_TYPE);
    }

    public List<HasInstantEdge> getInstantEdges() {
        List<HasInstantEdge> edges = new ArrayList<>();
        getElement().edges(Direction.OUT, TemporalGraph.HAS_INSTANT).forEachRemaining(
                e -> edges.add(getGraph().frameElementExplicit(e, HasInstantEdge.class)));
        return edges;
    }
}
