/*
 * Typed view of a temporal smell vertex, reading its smell type and the type of component it
 * affects.
 */
package com.meltenia.data.graphs.temporal;

import com.syncleus.ferma.AbstractVertexFrame;

public class SmellEntityNode extends AbstractVertexFrame {

    public String getSmellType() {
        return getProperty(TemporalGraph.SMELL_TYPE);
    }

    public String getAffectedComponentType() {
        return getProperty(TemporalGraph.AFFECTED_TYPE);
    }
}
