package com.meltenia.lsp.model;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.lsp4j.SymbolKind;

import lombok.Getter;

/**
 * A symbol of a source file. The root of a file is a module symbol named after the module, so the
 * qualified name of a symbol is the module name followed by the names of its enclosing symbols.
 */
@Getter
public class DocumentSymbol {
    private final String name;
    private final SymbolKind kind;
    private final String uri;
    private final Range range;
    private final Range selectionRange;
    private final List<DocumentSymbol> children;
    /**
     * Set by the enclosing symbol's constructor and null only for a root; it is not final because
     * it is set after construction.
     */
    private DocumentSymbol parent;

    public DocumentSymbol(String name, SymbolKind kind, String uri, Range range, Range selectionRange,
                          List<DocumentSymbol> children) {
        this.name = name;
        this.kind = kind;
        this.uri = uri;
        this.range = range;
        this.selectionRange = selectionRange;
        // The copy keeps later changes to the given list out of this symbol. The elements are the
        // same objects, so their parent is set here.
        this.children = List.copyOf(children);
        // A symbol passed to two constructors keeps the last one as its parent.
        children.forEach(c -> c.parent = this);
    }

    public String getQualifiedName() {
        // Module "pkg.mod" holding class C with method m gives "pkg.mod.C.m".
        return parent == null ? name : parent.getQualifiedName() + "." + name;
    }

    /** This symbol and its descendants, parents first. */
    public Stream<DocumentSymbol> stream() {
        return Stream.concat(Stream.of(this), children.stream().flatMap(DocumentSymbol::stream));
    }

    public String toStringRecursive(int indent) {
        // Two spaces per level.
        return "  ".repeat(indent) + name + " [" + kind + "] " + range + "\n"
                + children.stream().map(c -> c.toStringRecursive(indent + 1)).collect(Collectors.joining());
    }
}
