/*
 * Runs analyse, export, import and remove against a stored-project database, either an H2 file
 * database or the PostgreSQL server named by MELTENIA_TEST_PG. Both tests share one sequence, and
 * each command receives the database options appended after its own arguments. The PostgreSQL test
 * is skipped when the variable is unset.
 */
package com.meltenia.terminal;

import static com.meltenia.terminal.CLITestSupport.out;
import static com.meltenia.terminal.CLITestSupport.run;
import static com.meltenia.terminal.JavaAnalysisJobsTest.writeClass;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltenia.persistence.EMFactories;
import com.meltenia.persistence.EMProjectRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoredProjectJobsTest {

    /** The PostgreSQL database the tests may use, as host:port/db; set by .ci/run. */
    static final String PG = System.getenv("MELTENIA_TEST_PG");

    @TempDir
    Path dir;

    @Test
    void h2FileDatabase() throws Exception {
        String db = dir.resolve("db").toString();
        storedProjectJobs("--jdbc-directory", db);
        EMProjectRepository repository = new EMProjectRepository(
                EMFactories.createH2ServerFileEMFactory(Path.of(db)).createEntityManager());
        // A null or empty first argument both find the imported project, a non-empty "someone"
        // finds nothing, and a null name finds nothing.
        assertTrue(repository.findByName(null, "imported").isPresent());
        assertTrue(repository.findByName("", "imported").isPresent());
        assertTrue(repository.findByName("someone", "imported").isEmpty());
        assertTrue(repository.findByName(null, null).isEmpty());
        repository.close();
        // Giving both --jdbc-directory and --jdbc-server in one run must end with exit code 2.
        assertEquals(2, run("analyse", "-i", db, "-l", "java", "-o", db, "--jdbc-directory", db, "--jdbc-server", "localhost:1/x"));
    }

    @Test
    void postgresDatabase() throws Exception {
        Assumptions.assumeTrue(PG != null, "MELTENIA_TEST_PG not set");
        storedProjectJobs("--jdbc-server", PG, "--jdbc-username", "meltenia", "--jdbc-password", "meltenia");
    }

    private void storedProjectJobs(String... db) throws Exception {
        // The nanoTime suffix keeps the project name distinct between runs that share one
        // PostgreSQL database.
        String name = "p" + System.nanoTime();
        Path proj = dir.resolve(name);
        // Each class refers to the other, giving the a.A/b.B cycle checked after the import.
        writeClass(proj, "a.A", "b.B");
        writeClass(proj, "b.B", "a.A");
        Path output = dir.resolve("out");
        assertEquals(0, run(concat(db, "analyse", "-p", name, "-i", proj.toString(), "-l", "java", "-o", output.toString(), "--all")));
        Path again = dir.resolve("again");
        assertEquals(0, run(concat(db, "analyse", "-p", name, "-i", proj.toString(), "-l", "java", "-o", again.toString(), "--all")));
        // A second analyse of the already stored project must not write a smell-characteristics
        // file.
        assertFalse(Files.exists(again.resolve("melteniaOutput/smell-characteristics.csv")));

        Path exported = dir.resolve("exported");
        assertEquals(0, run(concat(db, "export", "-p", name, "-o", exported.toString(), "-f", "g-%d_%s.graphml",
                "output.writeSmellCharacteristics=false")));
        try (Stream<Path> files = Files.list(exported.resolve("melteniaOutput"))) {
            // Concatenating every file name proves the directory holds exactly one file,
            // g-1_current.graphml, built from the pattern with %d as 1 and %s as current.
            assertEquals("g-1_current.graphml", files.map(f -> f.getFileName().toString()).reduce("", String::concat));
        }
        assertEquals(1, run(concat(db, "export", "-p", "unknown", "-o", exported.toString())));
        // The failed export of an unknown project must print the stored project's name.
        assertTrue(out.contains(name));

        assertEquals(0, run(concat(db, "import", "-p", "imported", "-i", output.resolve("melteniaOutput").toString())));
        assertEquals(0, run(concat(db, "export", "-p", "imported", "-o", dir.resolve("exported2").toString())));
        assertTrue(Files.readString(dir.resolve("exported2/melteniaOutput/smell-characteristics.csv")).contains(",CD,unit,2,a.A;b.B"));

        assertEquals(0, run(concat(db, "remove", "-p", name)));
        // After remove, exporting the same name fails with 1, as for an unknown project.
        assertEquals(1, run(concat(db, "export", "-p", name, "-o", exported.toString())));
    }

    private static String[] concat(String[] db, String command, String... args) {
        // The command comes first, then its arguments, then the database options; for example, db
        // {"--jdbc-directory", "d"} with remove -p x gives remove -p x --jdbc-directory d.
        return Stream.of(new String[]{command}, args, db).flatMap(Stream::of).toArray(String[]::new);
    }
}
