/*
 * Immutable Lombok value holding the caller side of an incoming call.
 */
package com.meltenia.lsp.model;

import lombok.Value;

@Value
public class CallHierarchyIncomingCall {
    CallHierarchyItem from;
}
