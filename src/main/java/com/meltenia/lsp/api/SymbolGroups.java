/*
 * Named groups of LSP symbol kinds and a membership test; FUNCTIONS covers functions, methods and
 * constructors.
 */
package com.meltenia.lsp.api;

import com.meltenia.lsp.model.DocumentSymbol;

import java.util.Set;

import org.eclipse.lsp4j.SymbolKind;

public class SymbolGroups {

    /**
     * Set.of makes the group immutable.
     */
    public static final Set<SymbolKind> FUNCTIONS = Set.of(SymbolKind.Function, SymbolKind.Method, SymbolKind.Constructor);

    public static boolean isAnyOf(DocumentSymbol symbol, Set<SymbolKind> group) {
        return group.contains(symbol.getKind());
    }
}
