package com.meltenia.lsp.model;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class DocumentSymbolHierarchy {

    public Set<Map.Entry<String, DocumentSymbol>> entrySet() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String asTreeString() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Optional<DocumentSymbol> findSymbol(Location location) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
