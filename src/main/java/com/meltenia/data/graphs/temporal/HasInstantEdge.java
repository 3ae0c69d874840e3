/*
 * Edge to a version instant, exposing its version index as a long.
 */
package com.meltenia.data.graphs.temporal;

import com.syncleus.ferma.AbstractEdgeFrame;

public class HasInstantEdge extends AbstractEdgeFrame {

    public long getVersionIndex() {
        return TemporalGraph.index(getElement());
    }
}
