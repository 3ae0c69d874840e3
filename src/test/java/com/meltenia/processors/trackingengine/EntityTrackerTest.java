/*
 * Runs an EntityTracker over a project one version at a time. Each version carries cycle smells
 * built from lists of component names and a version-control proxy that supplies a rename map.
 * After each step the vertices of the temporal graph are counted by label. The counts show which
 * smells and components were matched to existing entities and which became new ones.
 */
package com.meltenia.processors.trackingengine;

import static com.meltenia.data.graphs.temporal.TemporalGraph.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.meltenia.data.vcs.IVersionControlSystem;
import com.meltenia.processors.outputengine.EntityTrackingRecordGenerator;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.T;
import org.junit.jupiter.api.Test;

class EntityTrackerTest {

    private final Project project = new Project("p", ProgrammingLanguage.JAVA);

    @SafeVarargs
    private Map<Object, Long> track(EntityTracker tracker, long index, Map<String, String> renames, List<String>... smells) {
        Version v = new Version("v" + index, index);
        // The proxy returns the same rename map for whichever method is called on it.
        v.setVersionControlSystem((IVersionControlSystem) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IVersionControlSystem.class}, (proxy, method, args) -> renames));
        for (List<String> names : smells) {
            ArchitecturalSmell s = v.getDependencyGraph().addSmell("CD", DependencyGraph.UNIT);
            for (String n : names) {
                Component c = v.getDependencyGraph().getOrCreateComponent(DependencyGraph.UNIT, n);
                // Each component's file path is set to its own name.
                c.setRelativeFilePath(n);
                s.addAffected(c, ArchitecturalSmell.MEMBER);
            }
        }
        project.getVersions().add(v);
        tracker.process(project);
        // The index is recorded only after processing, so the next call sees this version as the
        // last one analysed.
        project.setLastVersionAnalysed(index);
        // Counts the temporal graph's vertices grouped by their label.
        return project.getTemporalGraph().getGraph().traversal().V().groupCount().by(T.label).next();
    }

    @Test
    void smellsAndRenamedComponentsStayOneEntityOnlyWhenTheyChangeLittle() {
        EntityTracker diff = new EntityTracker(new JaccardSmellSimilarityScorer(), new DiffComponentSimilarityScorer());
        track(diff, 1, Map.of(), List.of("A", "B", "C", "D"), List.of("E", "F"), List.of("G", "H"));
        // The temporal graph is kept only as bytes, so the next step starts from the serialised
        // form.
        project.setTemporalGraphBytes(project.getTemporalGraph().toBytes());
        project.setTemporalGraph(null);
        assertEquals(Map.of(VERSION, 2L, SMELL, 4L, COMPONENT, 8 + 3L), track(diff, 2, Map.of("E", "Z"),
                List.of("A", "B", "C", "D", "X"), List.of("Z", "F"), List.of("G", "I", "J")));
        assertEquals(11 + 13, new EntityTrackingRecordGenerator().generate(project, null).size());

        // With the default tracker and the rename Z to Y, the smell YF is expected to become a
        // fifth smell and to add one component.
        assertEquals(Map.of(VERSION, 3L, SMELL, 5L, COMPONENT, 12L), track(new EntityTracker(), 3, Map.of("Z", "Y"), List.of("Y", "F")));
    }
}
