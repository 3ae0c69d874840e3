package com.meltenia.processors.trackingengine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.temporal.TemporalGraph;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.meltenia.data.vcs.IVersionControlSystem;
import com.meltenia.processors.outputengine.EntityTrackingRecordGenerator;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EntityTrackerTest {

    private final Project project = new Project("p", ProgrammingLanguage.JAVA);

    @SafeVarargs
    private void track(EntityTracker tracker, long index, Map<String, String> renames, List<String>... smells) {
        Version v = new Version("v" + index, index, "2020-01-0" + index);
        v.setVersionControlSystem((IVersionControlSystem) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IVersionControlSystem.class}, (proxy, method, args) -> renames));
        DependencyGraph g = v.getDependencyGraph();
        for (List<String> names : smells) {
            ArchitecturalSmell s = g.addSmell("CD", DependencyGraph.UNIT);
            s.setProperty("Size", names.size());
            for (String n : names) {
                Component c = g.getOrCreateComponent(DependencyGraph.UNIT, n);
                c.setRelativeFilePath(n + ".java");
                s.addAffected(c, ArchitecturalSmell.MEMBER);
            }
        }
        project.getVersions().add(v);
        tracker.process(project);
        project.setLastVersionAnalysed(index);
        v.setDependencyGraph(null);
    }

    private long count(String label) {
        return project.getTemporalGraph().getGraph().traversal().V().hasLabel(label).count().next();
    }

    @Test
    void smellStaysOneEntityOnlyWhenItsComponentsChangeLittle() {
        EntityTracker tracker = new EntityTracker();
        track(tracker, 1, Map.of(), List.of("A", "B", "C", "D"), List.of("E", "F"));
        TemporalGraph stored = new TemporalGraph();
        stored.fromBytes(project.getTemporalGraph().toBytes());
        project.setTemporalGraph(stored);
        track(tracker, 2, Map.of(), List.of("A", "B", "C", "D", "X"), List.of("E", "G", "H"));

        assertEquals(List.of(1, 1, 2), stored.getAllSmells().stream().map(s -> s.getInstantEdges().size()).sorted().toList());
        List<Map<String, Object>> rows = new EntityTrackingRecordGenerator().generate(project, null);
        assertEquals(4 + 6 + 8, rows.size());
        assertEquals(3 + 9, rows.stream().map(r -> r.get("entityId")).distinct().count());
    }

    @Test
    void renamedFileStaysOneComponentOnlyUnderDiffScorer() {
        EntityTracker diff = new EntityTracker(new JaccardSmellSimilarityScorer(), new DiffComponentSimilarityScorer());
        track(diff, 1, Map.of(), List.of("A", "B"));
        track(diff, 2, Map.of("A.java", "Z.java"), List.of("Z", "B"));
        assertEquals(2, count(TemporalGraph.COMPONENT));
        assertEquals(1, count(TemporalGraph.SMELL));

        track(new EntityTracker(), 3, Map.of("Z.java", "Y.java"), List.of("Y", "B"));
        assertEquals(3, count(TemporalGraph.COMPONENT));
        assertEquals(2, count(TemporalGraph.SMELL));
    }
}
