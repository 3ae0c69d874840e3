/*
 * Writes five Java sources into numbered files, one of them with a syntax error. It parses them
 * into a DependencyGraph with a given ParserConfiguration and compares the dependency names of
 * "unit" components. The first test uses default settings. The second turns on nested units and
 * allows out-of-scope components read from a listing file.
 */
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
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaSourceCodeParserTest {

    @TempDir
    Path dir;

    private DependencyGraph parse(ParserConfiguration conf) throws IOException {
        List<Path> files = new ArrayList<>();
        for (String source : List.of("package a; import b.B; import c.*; import java.util.List; import java.util.Map;"
                        + " class A { B b; C c; List l; Map m; Outer.Inner i; }",
                "package a; class Outer { Inner i; static class Inner { A a; Object o = c.C.make(); } }",
                "package b; public class B { }", "package c; public class C { }", "package c; class Bad {")) {
            // Each file is named after the list size before it is added, so a.A lands in 0.java,
            // which the check on its relative path relies on.
            files.add(Files.writeString(dir.resolve(files.size() + ".java"), source));
        }
        return new JavaSourceCodeParser(conf).parse(List.of(dir), files);
    }

    /**
     * getOrCreateComponent would create a missing unit, so an unknown name yields an empty set
     * rather than an error.
     */
    private static Set<String> deps(DependencyGraph g, String unit) {
        return g.getOrCreateComponent("unit", unit).getDependencies().stream().map(Component::getName)
                .collect(Collectors.toSet());
    }

    @Test
    void resolvesImportsSamePackageAndQualifiedNames() throws IOException {
        DependencyGraph g = parse(new ParserConfiguration());
        // The four units are A, Outer, B and C. Bad's file does not parse, and java.util types are
        // not units by default.
        assertEquals(4, g.getComponents("unit").size());
        // A reaches b.B through an explicit import and c.C through the wildcard c.*. Outer.Inner
        // counts as a.Outer while nested units are off, and List and Map are left out.
        assertEquals(Set.of("b.B", "c.C", "a.Outer"), deps(g, "a.A"));
        // Inner's field of type A and the qualified call c.C.make() are both credited to Outer
        // here.
        assertEquals(Set.of("a.A", "c.C"), deps(g, "a.Outer"));
        assertEquals("0.java", g.getOrCreateComponent("unit", "a.A").getRelativeFilePath());
    }

    @Test
    void nestedUnitsAndListedOutOfScopeImports() throws IOException {
        ParserConfiguration conf = new ParserConfiguration();
        conf.setParseNestedUnits(true);
        conf.setAllowComponentsOutOfScope(true);
        // The listing file names only java.util.List, so Map still stays out of the graph.
        conf.setComponentsOutOfScopeFileDescriptor(Files.writeString(dir.resolve("s"), "java.util.List").toString());
        DependencyGraph g = parse(conf);
        assertEquals(Set.of("b.B", "c.C", "a.Outer.Inner", "java.util.List"), deps(g, "a.A"));
        // With nested units on, Outer's own dependency is just its field of type Inner, and Inner
        // keeps A and c.C.
        assertEquals(Set.of("a.Outer.Inner"), deps(g, "a.Outer"));
        assertEquals(Set.of("a.A", "c.C"), deps(g, "a.Outer.Inner"));
        assertTrue(g.getOrCreateComponent("unit", "java.util.List").isExternal());
    }
}
