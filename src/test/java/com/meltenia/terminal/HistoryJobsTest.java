/*
 * Builds a three-version history of five classes, once in a Git repository and once in a local
 * Subversion repository. It analyses that history through the command line, then re-tracks it and
 * orders smell introductions from the written graphs. The checks count written GraphML files and
 * CSV rows. They also confirm the Git work tree is left clean on main, and that a dirty tree makes
 * a run partial or failed.
 */
package com.meltenia.terminal;

import static com.meltenia.terminal.JavaAnalysisJobsTest.graphMLs;
import static com.meltenia.terminal.JavaAnalysisJobsTest.writeClass;
import static com.meltenia.terminal.CLITestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Jobs over a project's history: a cycle appears in the second version and grows in the third, where
 * one of its classes becomes a hub.
 */
class HistoryJobsTest {

    @TempDir
    Path dir;

    /**
     * In version 1 every field is Object. Version 2 links A and B both ways. Version 3 also gives
     * B fields of C and D and lets C and E use B, so the cycle covers A, B and C and B gains
     * fan-in and fan-out.
     */
    static void writeVersion(Path root, int version) throws Exception {
        writeClass(root, "a.A", version > 1 ? "b.B" : "Object");
        writeClass(root, "b.B", version > 1 ? "a.A" : "Object", version > 2 ? "c.C" : "Object", version > 2 ? "d.D" : "Object");
        writeClass(root, "c.C", version > 2 ? "b.B" : "Object");
        writeClass(root, "d.D");
        writeClass(root, "e.E", version > 2 ? "b.B" : "Object");
    }

    /**
     * Commits are dated the first day of January, February and March 2020 at 10:00 UTC, and their
     * ids are returned in commit order.
     */
    List<String> gitHistory(Git git) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int version = 1; version <= 3; version++) {
            writeVersion(git.getRepository().getWorkTree().toPath(), version);
            git.add().addFilepattern(".").call();
            // Building the month by string concatenation holds only for versions 1 to 9.
            PersonIdent who = new PersonIdent("a", "a@b", Instant.parse("2020-0" + version + "-01T10:00:00Z"), ZoneOffset.UTC);
            ids.add(git.commit().setMessage("v" + version).setAuthor(who).setCommitter(who).call().getName());
        }
        return ids;
    }

    @Test
    void gitEvolutionTrackingAndIntroductionOrder() throws Exception {
        Git git = Git.init().setInitialBranch("main").setDirectory(dir.resolve("repo").toFile()).call();
        gitHistory(git);
        Path out = dir.resolve("out");
        // Analyses the three commits with a start date before the first commit and a 20-day
        // interval.
        assertEquals(0, run("analyse", "-i", dir.resolve("repo").toString(), "-l", "java", "-o", out.toString(), "-e",
                "-t", "--all", "--startDate", "2019-06-01", "--intervalDays", "20"));
        Path graphs = out.resolve("melteniaOutput");
        // Four GraphML files are expected, one of them the temporal-graph.graphml read below.
        assertEquals(4, graphMLs(graphs));
        // After analysis the repository must be back on main with no changes in its work tree.
        assertEquals("refs/heads/main", git.getRepository().getFullBranch());
        assertTrue(git.status().call().isClean());
        assertTrue(Files.readString(graphs.resolve("smell-characteristics.csv")).startsWith("project,versionIndex,"));
        List<String> cycle = Files.readAllLines(graphs.resolve("entity-tracking.csv")).stream()
                .filter(l -> l.contains(",CD,unit,")).toList();
        assertEquals(2, cycle.size(), cycle.toString());
        // The unit cycle has one row in version 2 and one in version 3, and both rows must carry
        // the same first-column value, meaning one tracked entity.
        assertEquals(cycle.get(0).split(",")[0], cycle.get(1).split(",")[0]);
        assertTrue(Files.readString(graphs.resolve("temporal-graph.graphml")).contains("hasInstant"));

        // A dirty work tree fails the versions that need a checkout: the run is partial, or failed with --fail.
        Files.writeString(dir.resolve("repo/src/d/D.java"), "package d; class D { }");
        // These arguments omit -t and the start date.
        List<String> dirty = List.of("analyse", "-i", dir.resolve("repo").toString(), "-l", "java", "-o",
                dir.resolve("dirty").toString(), "-e", "--all", "--intervalDays", "20");
        assertEquals(0, run(dirty.toArray(String[]::new)));
        // Only one GraphML file is expected in the dirty run.
        assertEquals(1, graphMLs(dir.resolve("dirty/melteniaOutput")));
        assertEquals(1, run(Stream.concat(dirty.stream(), Stream.of("--fail")).toArray(String[]::new)));

        Path tracked = dir.resolve("tracked");
        assertEquals(0, run("track", "-i", graphs.toString(), "-p", "repo", "-o", tracked.toString(),
                "-d", dir.resolve("repo").toString(), "-b", "main"));
        // Re-tracking the written graphs against the repository and branch must give the same
        // number of cycle rows.
        assertEquals(cycle.size(), Files.readAllLines(tracked.resolve("melteniaOutput/entity-tracking.csv")).stream()
                .filter(l -> l.contains(",CD,unit,")).count());

        assertEquals(0, run("intro-order", "-i", tracked.resolve("melteniaOutput/temporal-graph.graphml").toString(),
                "-p", "repo", "-o", tracked.toString(), "2"));
        assertTrue(Files.readString(tracked.resolve("melteniaOutput/repo/precedence-lag-2.csv"))
                .contains("\nCD-unit,"));
    }

    @Test
    void listedVersionsOneAtATime() throws Exception {
        List<String> ids = gitHistory(Git.init().setInitialBranch("main").setDirectory(dir.resolve("repo").toFile()).call());
        // The first line holds only the first commit id, and the second holds the third commit id
        // with 7.
        Files.writeString(dir.resolve("versions.csv"), ids.get(0) + "\n" + ids.get(2) + ", 7\n");
        // The expected names show the unnumbered line taking index 1 and the explicit 7 being
        // used. Each name ends with the commit date.
        for (String expected : new String[]{"1_" + ids.get(0) + "_2020-01-01", "7_" + ids.get(2) + "_2020-03-01"}) {
            // The output folder is named by the first character of the expected name, so the runs
            // write to out1 and out7.
            Path out = dir.resolve("out" + expected.charAt(0));
            // Both runs get the same arguments except the output folder. The --jdbc-directory
            // folder is the only state they share through arguments, and each run is expected to
            // write the next listed version.
            assertEquals(0, run("analyse", "-i", dir.resolve("repo").toString(), "-l", "java", "-o",
                    out.toString(), "-x", dir.resolve("versions.csv").toString(), "-s", "--all", "--jdbc-directory",
                    dir.resolve("db").toString()));
            assertTrue(Files.exists(out.resolve("melteniaOutput/dependency-graph-" + expected + ".graphml")));
        }
    }

    @Test
    void svnRevisions() throws Exception {
        SVNClientManager svn = SVNClientManager.newInstance();
        File wc = dir.resolve("wc").toFile();
        // Creates a local repository and checks out its head into the working copy.
        svn.getUpdateClient().doCheckout(SVNRepositoryFactory.createLocalRepository(dir.resolve("svn").toFile(),
                true, false), wc, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
        for (int version = 1; version <= 3; version++) {
            writeVersion(wc.toPath(), version);
            if (version == 1) {
                // Only the first version adds src. Later versions rewrite the same five files, so
                // committing them is enough.
                svn.getWCClient().doAdd(wc.toPath().resolve("src").toFile(), false, false, false, SVNDepth.INFINITY, false, false);
            }
            svn.getCommitClient().doCommit(new File[]{wc}, false, "v" + version, null, null, false, false, SVNDepth.INFINITY);
        }
        Path out = dir.resolve("out");
        assertEquals(0, run("analyse", "-i", wc.toString(), "-l", "java", "-o", out.toString(), "-e", "--vcs", "SVN",
                "--all", "--intervalDays", "0"));
        assertEquals(3, graphMLs(out.resolve("melteniaOutput")));
        // The three-member unit cycle comes from the third revision.
        assertTrue(Files.readString(out.resolve("melteniaOutput/smell-characteristics.csv")).contains(",CD,unit,3,a.A;b.B;c.C"));
    }
}
