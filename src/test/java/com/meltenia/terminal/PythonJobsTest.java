/*
 * Runs the command-line jobs on a small Python project whose modules pkg.a and pkg.b import each
 * other, with c.py depending on neither. The ls-dump job must write symbol, hierarchy and
 * dependency files, and the analyse job must report the pkg.a/pkg.b cycle. Function-level
 * components appear in the written graph only when --parseFunctions is given.
 */
package com.meltenia.terminal;

import static com.meltenia.terminal.CLITestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs pyright-langserver on the PATH. */
class PythonJobsTest {

    @Test
    void languageServerDumpAndAnalysis(@TempDir Path dir) throws Exception {
        Path proj = dir.resolve("proj");
        Files.createDirectories(proj.resolve("pkg"));
        Files.writeString(proj.resolve("pkg/__init__.py"), "");
        // A.f calls g, and pkg.b imports A inside g, so the two modules form a two-member cycle.
        Files.writeString(proj.resolve("pkg/a.py"), "from pkg.b import g\n\n\nclass A:\n    def f(self):\n        return g()\n");
        Files.writeString(proj.resolve("pkg/b.py"), "def g():\n    from pkg.a import A\n    return A\n");
        Files.writeString(proj.resolve("c.py"), "def h():\n    return 1\n");

        Path out = dir.resolve("out");
        assertEquals(0, run("ls-dump", "-i", proj.toString(), "-l", "python", "-o", out.toString()));
        Path dump = out.resolve("melteniaOutput/proj");
        assertTrue(Files.readString(dump.resolve("symbols.txt")).contains("f [Method]"));
        assertTrue(Files.readString(dump.resolve("hierarchy.txt")).contains("a.py"));
        assertTrue(Files.readString(dump.resolve("useDeps.csv")).contains(",pkg.a.A.f,Method,"));
        assertTrue(Files.readString(dump.resolve("callDeps.csv")).contains(",pkg.a.A.f,Method,"));

        assertEquals(0, run("analyse", "-i", proj.toString(), "-l", "python", "-o", out.toString(), "--all"));
        // The row asserts a CD smell at unit level with size 2 whose members, joined by
        // semicolons, are pkg.a and pkg.b.
        assertTrue(Files.readString(out.resolve("melteniaOutput/smell-characteristics.csv")).contains(",CD,unit,2,pkg.a;pkg.b"));
        // Without --parseFunctions no function components are written, so the FUNCTION set is
        // empty.
        assertEquals(0, graph(out).getComponents(DependencyGraph.FUNCTION).size());

        Path out2 = dir.resolve("out2");
        assertEquals(0, run("analyse", "-i", proj.toString(), "-l", "python", "-o", out2.toString(), "--all", "--parseFunctions"));
        DependencyGraph graph = graph(out2);
        // getOrCreateComponent would add an empty component if pkg.a.A.f were absent, so the set
        // comparison also fails in that case.
        assertEquals(Set.of("pkg.b.g"), graph.getOrCreateComponent(DependencyGraph.FUNCTION, "pkg.a.A.f")
                .getDependencies().stream().map(Component::getName).collect(Collectors.toSet()));
    }

    static DependencyGraph graph(Path out) throws Exception {
        DependencyGraph graph = new DependencyGraph();
        // orElseThrow makes the test fail if the analysis wrote no .graphml file; the first match
        // found is read.
        graph.readFromFile(Files.list(out.resolve("melteniaOutput")).filter(f -> f.toString().endsWith(".graphml"))
                .findFirst().orElseThrow().toString());
        return graph;
    }
}
