package com.meltenia.parser.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltenia.data.conf.ParserConfiguration;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaSourceCodeParserTest {

    private static final Map<String, String> SOURCES = Map.of(
            "a/A.java", "package a; import b.B; import c.*; import java.util.*; import java.util.List;"
                    + " public class A { B b; C c; List<Map> l; Outer.Inner i; }",
            "a/Same.java", "package a; class Same { A a; Object o = c.C.make(); }",
            "a/Outer.java", "package a; public class Outer { public static class Inner { Same s; } }",
            "b/B.java", "package b; public class B { public static class In { a.A x; } }",
            "c/C.java", "package c; public class C { }",
            "c/Bad.java", "package c; class Bad { ");

    @TempDir
    Path dir;

    private DependencyGraph parse(ParserConfiguration conf) throws IOException {
        List<Path> files = new ArrayList<>();
        for (var e : SOURCES.entrySet()) {
            Path file = dir.resolve(e.getKey());
            Files.createDirectories(file.getParent());
            files.add(Files.writeString(file, e.getValue()));
        }
        files.add(Files.writeString(dir.resolve("notes.txt"), "class X {"));
        return new JavaSourceCodeParser(conf).parse(List.of(dir), files);
    }

    private static Set<String> names(Collection<Component> components) {
        return components.stream().map(Component::getName).collect(Collectors.toSet());
    }

    private static Set<String> deps(DependencyGraph g, String unit) {
        return names(g.getOrCreateComponent("unit", unit).getDependencies());
    }

    @Test
    void resolvesImportsPackagesAndQualifiedNames() throws IOException {
        DependencyGraph g = parse(new ParserConfiguration());
        assertEquals(Set.of("a.A", "a.Same", "a.Outer", "b.B", "c.C"), names(g.getComponents("unit")));
        assertEquals(Set.of("b.B", "c.C", "a.Outer"), deps(g, "a.A"));
        assertEquals(Set.of("a.A"), deps(g, "b.B"));
        assertEquals(Set.of("a.Same"), deps(g, "a.Outer"));
        assertEquals(Set.of("a.A", "c.C"), deps(g, "a.Same"));
        Component a = g.getOrCreateComponent("container", "a");
        assertEquals(Set.of("b", "c"), names(a.getDependencies()));
        assertEquals(Set.of("a.A", "a.Same", "a.Outer"), names(a.getMembers()));
        assertEquals(Path.of("a", "A.java").toString(), g.getOrCreateComponent("unit", "a.A").getRelativeFilePath());
    }

    @Test
    void nestedUnits() throws IOException {
        ParserConfiguration conf = new ParserConfiguration();
        conf.setParseNestedUnits(true);
        DependencyGraph g = parse(conf);
        assertEquals(Set.of("b.B", "c.C", "a.Outer.Inner"), deps(g, "a.A"));
        assertEquals(Set.of("a.A"), deps(g, "b.B.In"));
        assertEquals(Set.of(), deps(g, "b.B"));
        assertEquals(Set.of("a.Same"), deps(g, "a.Outer.Inner"));
    }

    @Test
    void listedOutOfScopeImportsBecomeExternal() throws IOException {
        ParserConfiguration conf = new ParserConfiguration();
        conf.setAllowComponentsOutOfScope(true);
        conf.setComponentsOutOfScopeFileDescriptor(Files.writeString(dir.resolve("s"), "java.util.List").toString());
        DependencyGraph g = parse(conf);
        assertEquals(Set.of("b.B", "c.C", "a.Outer", "java.util.List"), deps(g, "a.A"));
        assertTrue(g.getOrCreateComponent("unit", "java.util.List").isExternal());
        assertTrue(g.getOrCreateComponent("container", "java.util").isExternal());
    }
}
