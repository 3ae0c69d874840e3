package com.meltenia.lsp.model;

import org.eclipse.lsp4j.Position;

import lombok.Value;

@Value
public class Range {
    Position start;
    Position end;
}
