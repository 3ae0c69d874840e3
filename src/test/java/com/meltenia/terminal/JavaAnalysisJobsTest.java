/*
 * Writes one Java project whose classes are shaped to produce a cycle, a hub, an unstable
 * dependency and a god package. It analyses the project once, before all tests, and then checks
 * analyse variants, analyse-descriptor, analyse-graph, recalculate and cooc against the written
 * CSV and GraphML. The helpers writeClass and graphMLs are also used by HistoryJobsTest.
 */
package com.meltenia.terminal;

import static com.meltenia.terminal.CLITestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs on one version of a Java project with a package cycle, a hub, an unstable dependency
 * and a god package.
 */
class JavaAnalysisJobsTest {

    @TempDir
    static Path dir;
    static Path proj;
    static Path graphs;

    /**
     * fqn must contain a dot, since its last dot splits package from class name. Each used type
     * becomes a field named f plus the body's current length, which keeps names unique. For
     * example, "    b.B f0;\n" is 12 characters long, so the next field is f12.
     */
    static void writeClass(Path root, String fqn, String... uses) throws IOException {
        int dot = fqn.lastIndexOf('.');
        Path file = root.resolve("src/" + fqn.replace('.', '/') + ".java");
        Files.createDirectories(file.getParent());
        StringBuilder body = new StringBuilder();
        for (String use : uses) {
            body.append("    ").append(use).append(" f").append(body.length()).append(";\n");
        }
        Files.writeString(file, "package " + fqn.substring(0, dot) + ";\n\npublic class " + fqn.substring(dot + 1)
                + " {\n" + body + "}\n");
    }

    static void writeProject(Path root) throws IOException {
        // Each string is a class followed by the types it uses. a.A and b.B form a cycle, h.Hub
        // uses C1 to C3 and is used by D1 to D3, s.S uses u.U, u.U uses G0 and C1, and test.T uses
        // a.A.
        for (String classAndUses : new String[]{"a.A b.B", "b.B a.A", "h.Hub c.C1 c.C2 c.C3", "c.C1", "c.C2", "c.C3",
                "d.D1 h.Hub s.S", "d.D2 h.Hub", "d.D3 h.Hub", "s.S u.U", "u.U g.G0 c.C1", "test.T a.A"}) {
            String[] names = classAndUses.split(" ");
            writeClass(root, names[0], Arrays.copyOfRange(names, 1, names.length));
        }
        // Package g gets 31 classes, G0 to G30.
        for (int i = 0; i < 31; i++) {
            writeClass(root, "g.G" + i);
        }
    }

    @BeforeAll
    static void analyse() throws IOException {
        proj = dir.resolve("proj");
        writeProject(proj);
        assertEquals(0, run("analyse", "-i", proj.toString(), "-l", "java", "-o", dir.resolve("out").toString(), "--all"));
        graphs = dir.resolve("out/melteniaOutput");
    }

    static String csv(Path out) throws IOException {
        return Files.readString(out.resolve("melteniaOutput/smell-characteristics.csv"));
    }

    static long graphMLs(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(f -> f.toString().endsWith(".graphml")).count();
        }
    }

    @Test
    void analyseFindsEverySmellKind() throws IOException {
        String smells = csv(dir.resolve("out"));
        assertTrue(smells.contains(",CD,unit,2,a.A;b.B"), smells);
        assertTrue(smells.contains(",CD,container,2,a;b"), smells);
        // The hub row has 7 members: Hub, its three C classes and its three D classes.
        assertTrue(smells.contains(",HL,unit,7,"), smells);
        assertTrue(smells.contains(",UD,container,2,s;u"), smells);
        assertTrue(smells.contains(",GC,container,1,g"), smells);
        String graph = Files.readString(Files.list(graphs).filter(f -> f.toString().endsWith(".graphml")).findFirst().orElseThrow());
        // test.T is in the graph because no filter was given to this run.
        assertTrue(graph.contains("test.T") && graph.contains("dependsOn") && graph.contains("belongsTo"));

        Path out2 = dir.resolve("out2");
        // An empty file is written first; generate filter then fills it, and its exit code is not
        // checked.
        Files.writeString(dir.resolve("f.yaml"), "");
        run("generate", "filter", dir.resolve("f.yaml").toString());
        // Only the cycle detector is enabled, and the trailing key=value setting turns off
        // dependency-graph output, so no GraphML is expected.
        assertEquals(0, run("analyse", "-i", proj.toString(), "-l", "java", "-o", out2.toString(), "--CD",
                "-f", dir.resolve("f.yaml").toString(), "output.writeDependencyGraph=false"));
        assertFalse(csv(out2).contains(",HL,") || csv(out2).contains(",GC,"));
        assertEquals(0, graphMLs(out2.resolve("melteniaOutput")));
    }

    @Test
    void analyseDescriptorReadsItsFilterFileBesideIt() throws IOException {
        Path d = dir.resolve("desc");
        Files.createDirectories(d);
        run("generate", "filter", d.resolve("filters.yaml").toString());
        run("generate", "descriptor", d.resolve("d.yaml").toString());
        // The filter path is given relative to the descriptor, and HL is removed from the
        // descriptor's smell list.
        Files.writeString(d.resolve("d.yaml"), Files.readString(d.resolve("d.yaml"))
                .replace("sourcePathScannerYAML: null", "sourcePathScannerYAML: filters.yaml")
                .replace("  - \"HL\"\n", ""));
        Path out = dir.resolve("out-d");
        assertEquals(0, run("analyse-descriptor", "-i", proj.toString(), "-l", "java", "-o", out.toString(),
                d.resolve("d.yaml").toString()));
        assertTrue(csv(out).contains(",GC,container,1,g") && !csv(out).contains(",HL,"));
        // A descriptor that does not exist is expected to give exit code 1.
        assertEquals(1, run("analyse-descriptor", "-i", proj.toString(), "-l", "java", "-o", out.toString(),
                d.resolve("missing.yaml").toString()));
    }

    @Test
    void analyseGraphRecomputesSmellsOfAGivenGraph() throws IOException {
        Path graph = Files.list(graphs).filter(f -> f.toString().endsWith(".graphml")).findFirst().orElseThrow();
        Path out = dir.resolve("out-g");
        assertEquals(0, run("analyse-graph", "-i", proj.toString(), "-l", "java", "-o", out.toString(),
                "--graphFile", graph.toString(), "--versionId", "v1", "--CD"));
        // The version id given with --versionId must appear in the CSV.
        assertTrue(csv(out).contains(",v1,") && csv(out).contains(",CD,unit,2,a.A;b.B") && !csv(out).contains(",GC,"));
        // The DOTALL regex removes everything from the first <node to the last </edge>, leaving a
        // graph with no nodes or edges. Analysing it is expected to exit with 255.
        Files.writeString(dir.resolve("empty.graphml"), Files.readString(graph).replaceAll("(?s)<node.*</edge>", ""));
        assertEquals(255, run("analyse-graph", "-i", proj.toString(), "-l", "java", "-o", out.toString(),
                "--graphFile", dir.resolve("empty.graphml").toString(), "--versionId", "v2", "--all"));
    }

    @Test
    void recalculateAndCoOccurrenceReadTheWrittenGraphs() throws IOException {
        Path out = dir.resolve("out-r");
        // Recalculating from the written graphs folder writes one GraphML and finds the unstable
        // dependency again.
        assertEquals(0, run("recalculate", "-p", "proj", "-i", graphs.toString(), "-o", out.toString()));
        assertEquals(1, graphMLs(out.resolve("melteniaOutput")));
        assertTrue(csv(out).contains(",UD,container,2,s;u"));

        assertEquals(0, run("cooc", "-i", graphs.toString(), "-p", "proj", "-o", out.toString()));
        // Co-occurrence output is written into a subfolder named after the project.
        String cooc = Files.readString(out.resolve("melteniaOutput/proj/co-occurrence.csv"));
        assertTrue(cooc.startsWith("smellType,") && cooc.contains("CD-unit,") && cooc.contains("count"), cooc);
    }
}
