package com.meltenia.processors.smells;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.smells.HLSmell;
import com.meltenia.data.smells.UDSmell;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DetectorsTest {

    private final DependencyGraph g = new DependencyGraph();

    private void deps(String label, String from, String... to) {
        for (String t : to) {
            g.addDependency(g.getOrCreateComponent(label, from), g.getOrCreateComponent(label, t));
        }
    }

    private List<Set<String>> smells(IGraphProcessor detector) {
        detector.process(g);
        return g.getArchSmells().stream().map(s -> s.getAffectedComponents().stream().map(Component::getName)
                .collect(Collectors.toSet())).toList();
    }

    @Test
    void cycleAmongUnitsWithSize() {
        deps("unit", "x", "y");
        deps("unit", "y", "x");
        deps("unit", "z", "x");
        deps("container", "p", "q");
        assertEquals(List.of(Set.of("x", "y")), smells(new CDDetector()));
        new SizeCharacteristic().process(g);
        assertEquals(Integer.valueOf(2), g.getArchSmells().get(0).getProperty("Size"));
    }

    @Test
    void hubNeedsBalancedFanInAndOut() {
        for (String i : List.of("i1", "i2", "i3")) {
            deps("unit", i, "h", "g");
        }
        deps("unit", "h", "o1", "o2", "o3");
        assertEquals(List.of(Set.of("h", "i1", "i2", "i3", "o1", "o2", "o3")), smells(new HLDetector()));
        assertEquals("h", ((HLSmell) g.getArchSmells().get(0)).getCentre().getName());
    }

    @Test
    void unstableDependencyAboveThirtyPercent() {
        deps("container", "p1", "s");
        deps("container", "p2", "s");
        deps("container", "s", "u");
        deps("container", "u", "v", "w");
        deps("container", "t", "u", "k1", "k2", "k3");
        for (String q : List.of("q1", "q2", "q3", "q4", "q5")) {
            deps("container", q, "t");
        }
        assertEquals(List.of(Set.of("s", "u")), smells(new UDDetector()));
        assertEquals("s", ((UDSmell) g.getArchSmells().get(0)).getCentre().getName());
    }

    @Test
    void godComponentOverThirtyUnits() {
        for (int i = 0; i < 61; i++) {
            String container = i < 31 ? "big" : "small";
            g.addBelongsTo(g.getOrCreateComponent("unit", "u" + i), g.getOrCreateComponent("container", container));
        }
        assertEquals(List.of(Set.of("big")), smells(new GCDetector()));
    }
}
