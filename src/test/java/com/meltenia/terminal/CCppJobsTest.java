/*
 * Writes a small C project whose Makefile carries include flags. It then drives the command line
 * through generate includeMakefile, includes-dry-run and analyse. Finally it reads the written
 * GraphML and smell CSV back to check that the include folders make src/core and src/util depend
 * on each other.
 */
package com.meltenia.terminal;

import static com.meltenia.terminal.CLITestSupport.out;
import static com.meltenia.terminal.CLITestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.paths.IncludeResolutionPathProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CCppJobsTest {

    /**
     * Turns every dependency of every component with the label into a "from -> to" string.
     */
    static Set<String> dependencies(DependencyGraph graph, String label) {
        return graph.getComponents(label).stream().flatMap(c -> c.getDependencies().stream()
                .map(d -> c.getName() + " -> " + d.getName())).collect(Collectors.toSet());
    }

    @Test
    void includePathsFromTheMakefileResolveTheCycleBetweenTwoFolders(@TempDir Path dir) throws Exception {
        Path proj = dir.resolve("proj");
        // The Makefile gives -Iinclude, then -I src/util after a backslash continuation, then a
        // path built on the make variable EXTRA. Only include and src/util are expected as
        // matchers.
        Map<String, String> files = Map.of(
                "Makefile", "CFLAGS = -Wall -Iinclude \\\n -I src/util -I$(EXTRA)/x\n",
                "include/config.h", "#define N 1\n",
                "src/main.c", "#include \"config.h\"\n#include \"core/core.h\"\n#include \"gen/version.h\"\n",
                "src/core/core.h", "int core(void);\n",
                "src/core/core.c", "#include \"core.h\"\n#include \"util.h\"\n",
                "src/util/util.h", "int util(void);\n",
                "src/util/util.c", "#include \"util.h\"\n#include \"../core/core.h\"\n");
        for (var file : files.entrySet()) {
            Files.createDirectories(proj.resolve(file.getKey()).getParent());
            Files.writeString(proj.resolve(file.getKey()), file.getValue());
        }
        String includes = dir.resolve("i.yaml").toString();
        assertEquals(0, run("generate", "includeMakefile", proj.toString(), includes));
        // A single matcher, covering everything under the absolute project path, is expected.
        assertEquals(Map.of(proj.toAbsolutePath() + "/**", List.of("include", "src/util")),
                IncludeResolutionPathProvider.fromYaml(Path.of(includes)).getMatchers());

        assertEquals(0, run("includes-dry-run", "-i", proj.toString(), "-d", includes, "--printUnresolved"));
        assertTrue(out.contains("[gen/version.h]") && out.contains(" - resolved:   6") && out.contains(" - unresolved: 1"), out);
        assertEquals(0, run("includes-dry-run", "-i", proj.toString()));
        assertTrue(out.contains(" - unresolved: 1"), out);

        Path output = dir.resolve("out");
        // The same include file is passed to the analysis with -a.
        assertEquals(0, run("analyse", "-i", proj.toString(), "-l", "c", "-o", output.toString(), "--all", "-a", includes));
        Path graphML = Files.list(output.resolve("melteniaOutput")).filter(f -> f.toString().endsWith(".graphml"))
                .findFirst().orElseThrow();
        DependencyGraph graph = new DependencyGraph();
        graph.readFromFile(graphML.toString());
        // Unit names are file paths relative to the project folder.
        assertTrue(dependencies(graph, DependencyGraph.UNIT).containsAll(Set.of("src/main.c -> include/config.h",
                "src/core/core.c -> src/util/util.h", "src/util/util.c -> src/core/core.h")));
        // core.c depends on util.h and util.c depends on core.h, so the folders depend on each
        // other in both directions.
        assertTrue(dependencies(graph, DependencyGraph.CONTAINER).containsAll(Set.of("src/core -> src/util", "src/util -> src/core")));
        // Expects a cycle row at container level with two members joined by a semicolon.
        assertTrue(Files.readString(output.resolve("melteniaOutput/smell-characteristics.csv"))
                .contains(",CD,container,2,src/core;src/util"));
    }
}
