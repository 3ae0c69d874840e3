/*
 * Tests that a date outside every configured range yields no source folders, while a default range
 * scanner returns the scanned folder itself.
 */
package com.meltenia.data.paths;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SourcePathFiltersTest {

    @Test
    void aVersionOutsideEveryRangeHasNoSourceFolders(@TempDir Path dir) {
        MultiRangeSourcePathScanner scanner = new MultiRangeSourcePathScanner(new RangeSourcePathScanner[]{
                new RangeSourcePathScanner("2020-01-01", "2020-12-31", new AnyPathMatcher("**"), new AnyPathMatcher())});
        assertEquals(Set.of(), scanner.forDate("2021-01-01").scan(dir));
        assertEquals(Set.of(dir), new RangeSourcePathScanner().scan(dir));
    }
}
