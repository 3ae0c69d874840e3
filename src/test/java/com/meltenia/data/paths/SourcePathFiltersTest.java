package com.meltenia.data.paths;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltenia.terminal.CommandLineApplication;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

class SourcePathFiltersTest {

    @Test
    void generatedFilterKeepsSourcesAndDropsTestsForAnyDate(@TempDir Path dir) throws Exception {
        Path proj = dir.resolve("p");
        for (String folder : new String[]{"src/main/java", "test", "a/unit-tests/x", "lib/my_examples", "docs"}) {
            Files.createDirectories(proj.resolve(folder));
        }
        new CommandLine(new CommandLineApplication()).execute("generate", "filter", dir.resolve("f.yaml").toString());
        MultiRangeSourcePathScanner scanner = MultiRangeSourcePathScanner.fromYAMLFile(dir.resolve("f.yaml"));
        Set<Path> expected = Set.of(proj.resolve("src"), proj.resolve("src/main"), proj.resolve("src/main/java"),
                proj.resolve("a"), proj.resolve("lib"), proj.resolve("docs"));
        assertEquals(expected, scanner.scan(proj));
        assertEquals(expected, scanner.forDate("1970-05-01").scan(proj));
        assertEquals(scanner.toString(), MultiRangeSourcePathScanner.fromYAML(scanner.toString()).toString());
    }

    @Test
    void aVersionOutsideEveryRangeHasNoSourceFolders(@TempDir Path dir) {
        MultiRangeSourcePathScanner scanner = new MultiRangeSourcePathScanner(new RangeSourcePathScanner[]{
                new RangeSourcePathScanner("2020-01-01", "2020-12-31", new AnyPathMatcher("**"), new AnyPathMatcher())});
        assertEquals(Set.of(), scanner.forDate("2021-01-01").scan(dir));
        assertEquals(Set.of(dir), new RangeSourcePathScanner().scan(dir));
    }
}
