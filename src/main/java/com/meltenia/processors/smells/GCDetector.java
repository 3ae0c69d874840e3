/*
 * Flags god components: each container holding more than MAX_UNITS non-external unit members
 * becomes a smell of its own.
 */
package com.meltenia.processors.smells;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.smells.ArchitecturalSmell;

import java.util.List;

/**
 * God component: a container with more than 30 units.
 */
public class GCDetector extends SmellDetector {

    private static final int MAX_UNITS = 30;

    @Override
    public void process(DependencyGraph graph) {
        // Only containers are checked; the inherited process would also pass units.
        detect(graph, DependencyGraph.CONTAINER);
    }

    @Override
    void detect(DependencyGraph graph, String label, List<Component> containers) {
        // A container with exactly 30 internal units is not flagged; one with 31 is.
        containers.stream().filter(c -> c.getMembers().stream()
                        .filter(m -> DependencyGraph.UNIT.equals(m.getType()) && !m.isExternal()).count() > MAX_UNITS)
                .forEach(c -> graph.addSmell(getName(), label).addAffected(c, ArchitecturalSmell.MEMBER));
    }
}
