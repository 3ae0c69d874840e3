/*
 * Immutable Lombok value for a caller: its kind, file uri and ranges.
 */
package com.meltenia.lsp.model;

import org.eclipse.lsp4j.SymbolKind;

import lombok.Value;

@Value
public class CallHierarchyItem {
    SymbolKind kind;
    String uri;
    Range range;
    Range selectionRange;
}
