package com.meltenia.lsp.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.SymbolKind;
import org.junit.jupiter.api.Test;

class DocumentSymbolHierarchyTest {

    private static final String URI = "file:///p/pkg/mod.py";

    private static Range range(int from, int to) {
        return new Range(new Position(from, 0), new Position(to, 0));
    }

    private static DocumentSymbol symbol(String name, SymbolKind kind, int from, int to, DocumentSymbol... children) {
        return new DocumentSymbol(name, kind, URI, range(from, to), range(from, from), List.of(children));
    }

    private final DocumentSymbol method = symbol("m", SymbolKind.Method, 2, 4);
    private final DocumentSymbol root = symbol("pkg.mod", SymbolKind.Module, 0, 9,
            symbol("C", SymbolKind.Class, 1, 5, method), symbol("f", SymbolKind.Function, 6, 8));

    private Optional<String> find(String uri, int line) {
        DocumentSymbolHierarchy hierarchy = new DocumentSymbolHierarchy();
        hierarchy.add(root);
        return hierarchy.findSymbol(new Location(uri, range(line, line))).map(DocumentSymbol::getQualifiedName);
    }

    @Test
    void findsTheInnermostSymbol() {
        assertEquals(Optional.of("pkg.mod.C.m"), find(URI, 3));
        assertEquals(Optional.of("pkg.mod.C"), find(URI, 4));
        assertEquals(Optional.of("pkg.mod.f"), find(URI, 6));
    }

    @Test
    void findsNothingOutsideEverySymbol() {
        assertTrue(find(URI, 5).isEmpty());
        assertTrue(find(URI, 0).isEmpty());
        assertTrue(find("file:///p/other.py", 3).isEmpty());
    }

    @Test
    void qualifiesAndStreamsTheTree() {
        assertEquals("pkg.mod.C.m", method.getQualifiedName());
        assertEquals(List.of("pkg.mod", "C", "m", "f"), root.stream().map(DocumentSymbol::getName).toList());
        assertEquals("pkg.mod [Module] 0:0-9:0\n  C [Class] 1:0-5:0\n    m [Method] 2:0-4:0\n  f [Function] 6:0-8:0\n",
                root.toStringRecursive(0));
    }
}
