/*
 * Builds a small dependency graph at one label from "from>to" strings and runs a single smell
 * detector on it. For each reported smell it compares the set of affected component names.
 */
package com.meltenia.processors.smells;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DetectorsTest {

    private final DependencyGraph g = new DependencyGraph();

    /**
     * Components are created on demand, so a repeated name refers to the same node. The graph is a
     * field, and each test calls this method once.
     */
    private List<Set<String>> smells(IGraphProcessor detector, String label, String... dependencies) {
        for (String dependency : dependencies) {
            String[] ends = dependency.split(">");
            g.addDependency(g.getOrCreateComponent(label, ends[0]), g.getOrCreateComponent(label, ends[1]));
        }
        detector.process(g);
        return g.getArchSmells().stream().map(s -> s.getAffectedComponents().stream().map(Component::getName)
                .collect(Collectors.toSet())).toList();
    }

    @Test
    void cycle() {
        // z depends on x but nothing leads back to z, so only x and y form the cycle.
        assertEquals(List.of(Set.of("x", "y")), smells(new CDDetector(), "unit", "x>y", "y>x", "z>x"));
    }

    @Test
    void hubNeedsFanInAndOutAboveMedian() {
        // g has the same fan-in of 3 as h but no fan-out. So only h is reported, together with its
        // three dependants and three dependencies.
        assertEquals(List.of(Set.of("h", "i1", "i2", "i3", "o1", "o2", "o3")), smells(new HLDetector(), "unit",
                "i1>h", "i2>h", "i3>h", "i1>g", "i2>g", "i3>g", "h>o1", "h>o2", "h>o3"));
    }

    @Test
    void unstableDependencyFromThirtyPercent() {
        // Fan-in and fan-out here are: t 2 and 4, u 1 and 3, q1 1 and 1, q2 0 and 1, each k 1 and
        // 0. Only the pair q1 and t is expected.
        assertEquals(List.of(Set.of("q1", "t")), smells(new UDDetector(), "container",
                "r>q1", "q1>t", "q2>t", "t>u", "t>k1", "t>k2", "t>k3", "u>v", "u>w", "u>x"));
    }

    @Test
    void godComponentOverThirtyUnits() {
        // 31 units go to big and 30 to small, and only big is expected. So 30 units is not enough
        // for a god component.
        for (int i = 0; i < 61; i++) {
            g.addBelongsTo(g.getOrCreateComponent("unit", "u" + i),
                    g.getOrCreateComponent("container", i < 31 ? "big" : "small"));
        }
        // No dependency strings are passed; the detector sees only the belongsTo links.
        assertEquals(List.of(Set.of("big")), smells(new GCDetector(), "container"));
    }
}
