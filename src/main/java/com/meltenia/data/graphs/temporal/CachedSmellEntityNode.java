package com.meltenia.data.graphs.temporal;

import java.util.Optional;

public class CachedSmellEntityNode extends SmellEntityNode {

    public static CachedSmellEntityNode toCached(SmellEntityNode node) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Optional<HasInstantEdge> getFirstInstantEdge() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getSmellType() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String getAffectedComponentType() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public boolean precedesBy(CachedSmellEntityNode other, int lag) {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public void clearCache() {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
