/*
 * Drives the command line for help, version, options, template generation and dry runs, and checks
 * the exit codes and printed text.
 */
package com.meltenia.terminal;

import static com.meltenia.terminal.CLITestSupport.out;
import static com.meltenia.terminal.CLITestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltenia.data.conf.AnalysisConfiguration;
import com.meltenia.data.paths.IncludeResolutionPathProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FoundationJobsTest {

    @TempDir
    Path dir;

    @Test
    void helpAndVersion() {
        assertEquals(0, run("--help"));
        assertTrue(out.contains("analyse"));
        assertEquals(0, run("analyse", "-h"));
        assertTrue(out.contains("--inputDirs"));
        assertEquals(0, run("-V"));
        // The version output is expected to contain this label.
        assertTrue(out.contains("MELTENIA: "));
    }

    @Test
    void optionsListsEveryKeyUnderItsSection() {
        assertEquals(0, run("options"));
        // Each section name is printed on its own line, followed by its keys as tab, dot, key,
        // equals sign and value.
        assertTrue(out.contains("versionEnum\n\t.versionEnumerator = LastVersion"));
        assertTrue(out.contains("\t.smellDetectors = [CD, GC, HL, UD]"));
    }

    @Test
    void generatedTemplatesAreReadable() throws Exception {
        assertEquals(0, run("generate", "descriptor", dir.resolve("d.yaml").toString()));
        AnalysisConfiguration read = AnalysisConfiguration.fromYAML(Files.readString(dir.resolve("d.yaml")));
        // A descriptor generated as a template reads back equal to a default configuration.
        assertEquals(new AnalysisConfiguration(), read);

        assertEquals(0, run("generate", "includes", dir.resolve("i.yaml").toString()));
        // The generated include template carries a sample matcher mapping an implementor glob to
        // two include folders.
        assertEquals(List.of("path/to/includes1", "path/to/includes2"), IncludeResolutionPathProvider
                .fromYaml(dir.resolve("i.yaml")).getMatchers().get("**/path/to/implementors1/**"));
    }

    @Test
    void dryRunKeepsSourceFoldersAndDropsTests() throws Exception {
        Path proj = dir.resolve("proj");
        // Three files sit under src/main/java/p, two of them Java, and the other two Java files
        // sit under folders named test and unit-tests.
        for (String file : List.of("src/main/java/p/A.java", "src/main/java/p/B.java", "src/main/java/p/notes.txt",
                "test/p/T.java", "a/unit-tests/x/U.java")) {
            Files.createDirectories(proj.resolve(file).getParent());
            Files.writeString(proj.resolve(file), "class X {}");
        }
        String filters = dir.resolve("f.yaml").toString();
        assertEquals(0, run("generate", "filter", filters));

        assertEquals(0, run("dry-run", "-i", proj.toString(), "-f", filters));
        // Without a language, the text file is counted too, giving 3 files, and the generated
        // filter drops the test folder.
        assertTrue(out.contains("\tsrc/main/java/p (3 files)"));
        assertTrue(out.contains("Total number of (source) files: 3"));
        assertFalse(out.contains("\ttest"));

        assertEquals(0, run("dry-run", "-i", proj.toString(), "-f", filters, "-l", "java", "-e"));
        // With -l java and -e, only the two Java files are counted, and src/main is still listed
        // with 0 files.
        assertTrue(out.contains("\tsrc/main/java/p (2 files)"));
        assertTrue(out.contains("\tsrc/main (0 files)"));
        assertFalse(out.contains("\ta/unit-tests"));
        // 2 is picocli's usage-error exit code, which is expected when only -i is given.
        assertEquals(2, run("dry-run", "-i", proj.toString()));
    }
}
