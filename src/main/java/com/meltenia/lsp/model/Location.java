/*
 * Immutable Lombok value pairing a file uri with a range in it.
 */
package com.meltenia.lsp.model;

import lombok.Value;

@Value
public class Location {
    String uri;
    Range range;
}
