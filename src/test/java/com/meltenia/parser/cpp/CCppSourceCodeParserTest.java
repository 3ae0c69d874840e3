package com.meltenia.parser.cpp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltenia.data.conf.ParserConfiguration;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CCppSourceCodeParserTest {

    @TempDir
    Path dir;

    @Test
    void unitsAreFilesAndContainersDirectories() throws Exception {
        Files.createDirectories(dir.resolve("a"));
        Files.createDirectories(dir.resolve("b"));
        Files.writeString(dir.resolve("a/x.c"), "#include \"x.h\"\n#include \"y.h\"\n#include \"y.h\"\n");
        Files.writeString(dir.resolve("a/x.h"), "#pragma once\nint x;\n");
        Files.writeString(dir.resolve("b/y.h"), "#pragma once\n#include \"x.h\"\n#include \"nowhere.h\"\n");
        Files.writeString(dir.resolve("b/notes.txt"), "#include \"x.h\"\n");
        // a/x.h is left out of the file list: it becomes a unit as a resolved include.
        DependencyGraph graph = new CCppSourceCodeParser(new ParserConfiguration()).parse(List.of(dir),
                List.of(dir.resolve("a/x.c"), dir.resolve("b/y.h"), dir.resolve("b/notes.txt")));

        assertEquals(Set.of("a/x.c -> a/x.h", "a/x.c -> b/y.h", "b/y.h -> a/x.h"), dependencies(graph, DependencyGraph.UNIT));
        assertEquals(Set.of("a -> b", "b -> a"), dependencies(graph, DependencyGraph.CONTAINER));
        Component header = graph.getOrCreateComponent(DependencyGraph.UNIT, "b/y.h");
        assertEquals("b/y.h", header.getRelativeFilePath());
        assertEquals("b", header.getContainers().iterator().next().getName());
        assertEquals(3, graph.getComponents(DependencyGraph.UNIT).size());
    }

    private static Set<String> dependencies(DependencyGraph graph, String label) {
        return graph.getComponents(label).stream().flatMap(c -> c.getDependencies().stream()
                .map(d -> c.getName() + " -> " + d.getName())).collect(Collectors.toSet());
    }
}
