package com.meltenia.data.graphs.temporal;

import com.syncleus.ferma.AbstractVertexFrame;

public class SmellEntityNode extends AbstractVertexFrame {
}
