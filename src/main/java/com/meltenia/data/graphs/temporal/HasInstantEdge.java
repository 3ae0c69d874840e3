package com.meltenia.data.graphs.temporal;

import com.syncleus.ferma.AbstractEdgeFrame;

import java.util.Set;

public class HasInstantEdge extends AbstractEdgeFrame {

    public long getVersionIndex() {
        return TemporalGraph.index(getElement());
    }

    /** The names of the components a smell affects in this version. */
    public Set<String> getAffected() {
        return TemporalGraph.affected(getElement());
    }
}
