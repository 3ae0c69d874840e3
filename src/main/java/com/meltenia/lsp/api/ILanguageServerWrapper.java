/*
 * Language-server queries about a symbol in a file given by its uri: where the symbol is
 * referenced, and which callers call it.
 */
package com.meltenia.lsp.api;

import com.meltenia.lsp.model.CallHierarchyIncomingCall;
import com.meltenia.lsp.model.DocumentSymbol;
import com.meltenia.lsp.model.Location;

import java.util.List;

public interface ILanguageServerWrapper {

    List<Location> findReferences(String uri, DocumentSymbol symbol);

    List<CallHierarchyIncomingCall> incomingCalls(String uri, DocumentSymbol symbol);
}
