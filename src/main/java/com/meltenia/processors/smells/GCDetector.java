package com.meltenia.processors.smells;

import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.smells.ArchitecturalSmell;

/**
 * God component: a container with more than 30 units.
 */
public class GCDetector implements IGraphProcessor {

    static final int MAX_UNITS = 30;

    @Override
    public String getName() {
        return "GC";
    }

    @Override
    public Type getType() {
        return Type.SMELL_DETECTOR;
    }

    @Override
    public void process(DependencyGraph graph) {
        Neighbours.components(graph, DependencyGraph.CONTAINER).forEach(c -> {
            long units = c.getMembers().stream()
                    .filter(m -> DependencyGraph.UNIT.equals(m.getType()) && !m.isExternal()).count();
            if (units > MAX_UNITS) {
                graph.addSmell(getName(), DependencyGraph.CONTAINER).addAffected(c, ArchitecturalSmell.MEMBER);
            }
        });
    }
}
