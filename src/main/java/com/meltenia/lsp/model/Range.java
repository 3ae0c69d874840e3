package com.meltenia.lsp.model;

import org.eclipse.lsp4j.Position;

import lombok.Value;

@Value
public class Range {
    Position start;
    Position end;

    /** Whether the position lies in the range, its end excluded. */
    public boolean contains(Position p) {
        return compare(start, p) <= 0 && compare(p, end) < 0;
    }

    private static int compare(Position a, Position b) {
        return a.getLine() != b.getLine() ? Integer.compare(a.getLine(), b.getLine()) : Integer.compare(a.getCharacter(), b.getCharacter());
    }

    @Override
    public String toString() {
        return start.getLine() + ":" + start.getCharacter() + "-" + end.getLine() + ":" + end.getCharacter();
    }
}
