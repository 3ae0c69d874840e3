package com.meltenia.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.project.Version;

import java.nio.file.Path;
import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EMProjectRepositoryTest {

    /** The PostgreSQL database the tests may use, as host:port/db; set by .ci/run. */
    static final String PG = System.getenv("MELTENIA_TEST_PG");

    @Test
    void h2FileDatabaseKeepsProjectsAcrossConnections(@TempDir Path dir) throws Exception {
        roundTrip(() -> EMFactories.createH2ServerFileEMFactory(dir));
    }

    @Test
    void postgresKeepsProjectsAcrossConnections() throws Exception {
        Assumptions.assumeTrue(PG != null, "MELTENIA_TEST_PG not set");
        roundTrip(() -> EMFactories.createPostgresSQLServerEMFFactory(PG, "meltenia", "meltenia"));
    }

    private void roundTrip(java.util.function.Supplier<EntityManagerFactory> factory) throws Exception {
        IProjectRepository repo = new EMProjectRepository(factory.get().createEntityManager());
        repo.findAll().forEach(p -> {
            try {
                repo.delete(p);
            } catch (TransactionException e) {
                throw new IllegalStateException(e);
            }
        });
        Project project = new Project("demo", ProgrammingLanguage.JAVA, new ProjectLocation(Path.of("/tmp/demo")));
        project.setOwnerId("alice");
        Version version = new Version("abc", 1, "2020-01-01");
        DependencyGraph graph = version.getDependencyGraph();
        graph.addDependency(graph.getOrCreateComponent(DependencyGraph.UNIT, "a.A"),
                graph.getOrCreateComponent(DependencyGraph.UNIT, "a.B"));
        project.getVersions().add(version);
        repo.save(project);
        repo.save(new Project("other", ProgrammingLanguage.C));
        repo.close();

        IProjectRepository again = new EMProjectRepository(factory.get().createEntityManager());
        Project stored = again.findByName("", "demo").orElseThrow();
        assertEquals(ProgrammingLanguage.JAVA, stored.getProgrammingLanguage());
        assertEquals(List.of(Path.of("/tmp/demo")), stored.getProjectLocationPaths());
        Version storedVersion = stored.getVersions().first();
        assertEquals(2, again.loadDependencyGraph(storedVersion).orElseThrow().getAllComponents().size());
        assertTrue(again.findByName("alice", "demo").isPresent());
        assertTrue(again.findByName("bob", "demo").isEmpty());
        assertTrue(again.findByName(null, null).isEmpty());
        again.delete(stored);
        assertEquals(List.of("other"), again.findAll().stream().map(Project::getName).toList());
        again.close();
    }
}
