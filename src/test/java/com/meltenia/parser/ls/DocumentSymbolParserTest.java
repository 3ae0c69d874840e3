package com.meltenia.parser.ls;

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

/** Needs pyright-langserver on the PATH. */
class DocumentSymbolParserTest {

    private static Set<String> names(Set<Component> components) {
        return components.stream().map(Component::getName).collect(Collectors.toSet());
    }

    @Test
    void findsTheImportCycleAndTheCalls(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("pkg"));
        Files.writeString(dir.resolve("pkg/__init__.py"), "");
        Files.writeString(dir.resolve("pkg/a.py"), "from pkg.b import g\n\n\ndef f():\n    return g()\n");
        Files.writeString(dir.resolve("pkg/b.py"), "def g():\n    from pkg.a import f\n    return f\n");
        Files.writeString(dir.resolve("c.py"), "def h():\n    return 1\n");
        Files.writeString(dir.resolve("notes.txt"), "pkg.a\n");
        ParserConfiguration configuration = new ParserConfiguration();
        configuration.setParseFunctions(true);
        DocumentSymbolParser parser = new DocumentSymbolParser(configuration);

        DependencyGraph graph = parser.parse(List.of(dir), List.of(dir.resolve("pkg/__init__.py"), dir.resolve("pkg/a.py"),
                dir.resolve("pkg/b.py"), dir.resolve("c.py"), dir.resolve("notes.txt")));

        Component a = graph.getOrCreateComponent(DependencyGraph.UNIT, "pkg.a");
        Component c = graph.getOrCreateComponent(DependencyGraph.UNIT, "c");
        assertEquals(Set.of("pkg.b"), names(a.getDependencies()));
        assertEquals(Set.of("pkg.b"), names(a.getDependants()));
        assertEquals(Set.of(), names(c.getDependencies()));
        assertEquals(Set.of(), names(c.getDependants()));
        assertEquals(Set.of("pkg"), names(a.getContainers()));
        assertEquals(Set.of("."), names(c.getContainers()));
        assertEquals(Set.of(), names(graph.getOrCreateComponent(DependencyGraph.CONTAINER, "pkg").getDependencies()));
        assertEquals("pkg/a.py", a.getRelativeFilePath());
        assertEquals(Set.of("pkg", "pkg.a", "pkg.b", "c"), names(Set.copyOf(graph.getComponents(DependencyGraph.UNIT))));
        assertEquals(Set.of("pkg.b.g"), names(graph.getOrCreateComponent(DependencyGraph.FUNCTION, "pkg.a.f").getDependencies()));
        assertEquals(Set.of("pkg.a"), names(graph.getOrCreateComponent(DependencyGraph.FUNCTION, "pkg.a.f").getContainers()));
    }
}
