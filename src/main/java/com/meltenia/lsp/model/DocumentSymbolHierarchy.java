package com.meltenia.lsp.model;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.Position;

/** The symbol trees of the files, by file uri: each root is the file's module symbol. */
public class DocumentSymbolHierarchy {

    /**
     * Sorted by uri, so entrySet and asTreeString come out in the same order on every run.
     */
    private final Map<String, DocumentSymbol> roots = new TreeMap<>();

    public void add(DocumentSymbol root) {
        // A root with a uri already present replaces the earlier one.
        roots.put(root.getUri(), root);
    }

    public Set<Map.Entry<String, DocumentSymbol>> entrySet() {
        return roots.entrySet();
    }

    public String asTreeString() {
        return roots.values().stream().map(r -> r.toStringRecursive(0)).collect(Collectors.joining());
    }

    /**
     * The innermost symbol of the location's file whose range holds the start of the location;
     * empty in module-level code (the root does not count) and in unknown files.
     */
    public Optional<DocumentSymbol> findSymbol(Location location) {
        Position position = location.getRange().getStart();
        DocumentSymbol found = null;
        DocumentSymbol inner = roots.get(location.getUri());
        while (inner != null) {
            found = inner;
            // Among overlapping siblings the first one that holds the position wins; range ends
            // are excluded.
            inner = found.getChildren().stream().filter(s -> s.getRange().contains(position)).findFirst().orElse(null);
        }
        // The root alone means the position lies in no symbol.
        return Optional.ofNullable(found).filter(s -> s.getParent() != null);
    }
}
