/*
 * Builds a small tree of class symbols for one document and registers its root with a
 * DocumentSymbolHierarchy. It then checks which qualified name a lookup by location returns, how
 * the tree streams its names and how one branch prints.
 */
package com.meltenia.lsp.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.SymbolKind;
import org.junit.jupiter.api.Test;

class DocumentSymbolHierarchyTest {

    private static final String URI = "file:///p/pkg/mod.py";

    private final DocumentSymbolHierarchy hierarchy = new DocumentSymbolHierarchy();

    /**
     * Both ends use column 0, so only the line numbers decide where a symbol starts and ends.
     */
    private static Range range(int from, int to) {
        return new Range(new Position(from, 0), new Position(to, 0));
    }

    private static DocumentSymbol symbol(String name, int from, int to, DocumentSymbol... children) {
        return new DocumentSymbol(name, SymbolKind.Class, URI, range(from, to), null, List.of(children));
    }

    /**
     * Looks up a zero-width location on a single line and gives null when no symbol matches.
     */
    private String find(String uri, int line) {
        return hierarchy.findSymbol(new Location(uri, range(line, line))).map(DocumentSymbol::getQualifiedName).orElse(null);
    }

    @Test
    void findsTheInnermostSymbolAndPrintsTheTree() {
        DocumentSymbol root = symbol("pkg.mod", 0, 9, symbol("C", 1, 5, symbol("m", 2, 4)), symbol("f", 6, 8));
        hierarchy.add(root);
        assertEquals("pkg.mod.C.m", find(URI, 3));
        assertEquals("pkg.mod.C", find(URI, 4));
        assertEquals("pkg.mod.f", find(URI, 6));
        assertNull(find(URI, 5));
        assertNull(find("file:///p/other.py", 3));
        // The names come out parent first, then each child's subtree in order: a depth-first
        // pre-order.
        assertEquals(List.of("pkg.mod", "C", "m", "f"), root.stream().map(DocumentSymbol::getName).toList());
        assertEquals("  C [Class] 1:0-5:0\n    m [Class] 2:0-4:0\n", root.getChildren().get(0).toStringRecursive(1));
    }
}
