package com.meltenia.processors.smells;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.smells.ArchitecturalSmell;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * Unstable dependency: a container whose dependencies on less stable containers (higher instability
 * I = Ce / (Ca + Ce)) are at least 30% of its Ce.
 */
public class UDDetector implements IGraphProcessor {

    static final double MIN_BAD_RATIO = 0.3;

    @Override
    public String getName() {
        return "UD";
    }

    @Override
    public Type getType() {
        return Type.SMELL_DETECTOR;
    }

    @Override
    public void process(DependencyGraph graph) {
        List<Component> containers = Neighbours.components(graph, DependencyGraph.CONTAINER);
        Map<Vertex, Double> instability = new HashMap<>();
        containers.forEach(c -> {
            int ce = Neighbours.out(c).size();
            int ca = Neighbours.in(c).size();
            instability.put(c.getElement(), ce + ca == 0 ? 0 : (double) ce / (ce + ca));
        });
        for (Component c : containers) {
            Set<Component> dependencies = Neighbours.out(c);
            double own = instability.get(c.getElement());
            List<Component> bad = dependencies.stream()
                    .filter(d -> instability.get(d.getElement()) > own).toList();
            if (!bad.isEmpty() && bad.size() >= MIN_BAD_RATIO * dependencies.size()) {
                ArchitecturalSmell smell = graph.addSmell(getName(), DependencyGraph.CONTAINER);
                smell.addAffected(c, ArchitecturalSmell.CENTRE);
                bad.forEach(d -> smell.addAffected(d, ArchitecturalSmell.BAD_DEP));
            }
        }
    }
}
