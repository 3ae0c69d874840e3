package com.meltenia.data.graphs.temporal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltenia.data.project.Version;
import com.meltenia.processors.outputengine.GraphMLGraphWriter;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CachedSmellEntityNodeTest {

    @Test
    void precedesWithinLagWhenSharingAComponent(@TempDir Path dir) throws Exception {
        TemporalGraph g = new TemporalGraph();
        List<Vertex> versions = List.of(1L, 2L, 3L).stream().map(i -> g.addVersion(new Version("v" + i, i))).toList();
        String[][] smells = {{"0", "A;B"}, {"1", "B"}, {"2", "B"}, {"1", "C"}};
        for (String[] s : smells) {
            Vertex v = g.getGraph().addVertex(TemporalGraph.SMELL);
            for (int i = Integer.parseInt(s[0]); i < 3; i++) {
                v.addEdge(TemporalGraph.HAS_INSTANT, versions.get(i), TemporalGraph.VERSION_INDEX, i + 1L, TemporalGraph.AFFECTED, s[1]);
            }
        }
        Path file = dir.resolve("t.graphml");
        try (OutputStream out = new FileOutputStream(file.toFile())) {
            new GraphMLGraphWriter().write(g.getGraph(), out, true);
        }
        List<CachedSmellEntityNode> n = new TemporalGraph(file.toString()).getAllSmells().stream()
                .map(CachedSmellEntityNode::toCached)
                .sorted(Comparator.comparingLong(s -> (Long) s.getElement().id())).toList();

        assertTrue(n.get(0).precedesBy(n.get(1), 1));
        assertFalse(n.get(0).precedesBy(n.get(2), 1));
        assertTrue(n.get(0).precedesBy(n.get(2), 2));
        assertFalse(n.get(0).precedesBy(n.get(3), 5));
        assertFalse(n.get(1).precedesBy(n.get(0), 5));
        assertFalse(n.get(0).precedesBy(n.get(0), 5));
    }
}
