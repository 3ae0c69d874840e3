package com.meltenia.lsp.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.lsp4j.SymbolKind;

import lombok.Getter;

@Getter
public class DocumentSymbol {
    private String name;
    private SymbolKind kind;
    private String uri;
    private Range range;
    private Range selectionRange;
    private final List<DocumentSymbol> children = new ArrayList<>();

    public String getQualifiedName() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public Stream<DocumentSymbol> stream() {
        throw new UnsupportedOperationException("not implemented yet");
    }

    public String toStringRecursive(int indent) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
