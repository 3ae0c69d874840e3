/*
 * Checks precedesBy on cached smell entities built over three versions, covering lag, shared
 * components, order and self-comparison.
 */
package com.meltenia.data.graphs.temporal;

import static com.meltenia.data.graphs.temporal.TemporalGraph.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltenia.data.project.Version;

import java.util.Comparator;
import java.util.List;

import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.junit.jupiter.api.Test;

class CachedSmellEntityNodeTest {

    @Test
    void precedesWithinLagWhenSharingAComponent() {
        TemporalGraph g = new TemporalGraph();
        List<Vertex> versions = List.of(g.addVersion(new Version("1", 1)), g.addVersion(new Version("2", 2)), g.addVersion(new Version("3", 3)));
        // Each row gives the 0-based version where a smell starts and its affected names; each
        // smell lasts to the last version, so they start at versions 1, 2, 3 and 2.
        String[][] smells = {{"0", "A;B"}, {"1", "B"}, {"2", "B"}, {"1", "C"}};
        for (String[] s : smells) {
            Vertex v = g.getGraph().addVertex(SMELL);
            for (int i = Integer.parseInt(s[0]); i < 3; i++) {
                v.addEdge(HAS_INSTANT, versions.get(i), VERSION_INDEX, i + 1L, AFFECTED, s[1]);
            }
        }
        // Sorted by vertex id so list positions follow creation order.
        List<CachedSmellEntityNode> n = g.getAllSmells().stream().map(CachedSmellEntityNode::toCached)
                .sorted(Comparator.comparingLong(s -> (Long) s.getElement().id())).toList();

        // Smell 0 precedes smell 1 one version later within lag 1; smell 2, two versions later,
        // needs lag 2; smell 3 shares no component with it; a reversed pair or a smell with itself
        // never counts.
        assertTrue(n.get(0).precedesBy(n.get(1), 1));
        assertFalse(n.get(0).precedesBy(n.get(2), 1));
        assertTrue(n.get(0).precedesBy(n.get(2), 2));
        assertFalse(n.get(0).precedesBy(n.get(3), 5));
        assertFalse(n.get(1).precedesBy(n.get(0), 5));
        assertFalse(n.get(0).precedesBy(n.get(0), 5));
    }
}
