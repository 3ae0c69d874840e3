/*
 * Immutable start and end positions, with a half-open containment test and a compact line:char
 * text form.
 */
package com.meltenia.lsp.model;

import org.eclipse.lsp4j.Position;

import lombok.Value;

@Value
public class Range {
    Position start;
    Position end;

    /** Whether the position lies in the range, its end excluded. */
    public boolean contains(Position p) {
        return offset(start) <= offset(p) && offset(p) < offset(end);
    }

    /**
     * The line goes in the high 32 bits and the character in the low bits, so offsets order by
     * line and then by character. Example: 2:5 is below 3:0, because (2<<32)+5 < 3<<32.
     */
    private static long offset(Position p) {
        return ((long) p.getLine() << 32) + p.getCharacter();
    }

    @Override
    public String toString() {
        return start.getLine() + ":" + start.getCharacter() + "-" + end.getLine() + ":" + end.getCharacter();
    }
}
