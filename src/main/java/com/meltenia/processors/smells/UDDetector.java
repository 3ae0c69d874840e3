/*
 * Flags unstable dependencies among containers. Out-neighbour sets and instability Ce / (Ca + Ce)
 * are computed for every container first; then each container's dependencies that are more
 * unstable than the container itself are counted against its total number of dependencies.
 */
package com.meltenia.processors.smells;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.smells.ArchitecturalSmell;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Unstable dependency: a container whose dependencies on less stable containers (higher instability
 * I = Ce / (Ca + Ce)) are at least 30% of its Ce.
 */
public class UDDetector extends SmellDetector {

    private static final double MIN_BAD_RATIO = 0.3;

    @Override
    public void process(DependencyGraph graph) {
        // Only containers are checked, unlike the inherited default.
        detect(graph, DependencyGraph.CONTAINER);
    }

    @Override
    void detect(DependencyGraph graph, String label, List<Component> containers) {
        Map<Component, Set<Component>> outs = containers.stream().collect(Collectors.toMap(c -> c, SmellDetector::out));
        Map<Component, Double> instability = containers.stream().collect(Collectors.toMap(c -> c,
                c -> (double) outs.get(c).size() / Math.max(1, outs.get(c).size() + in(c).size())));
        for (Component c : containers) {
            Set<Component> dependencies = outs.get(c);
            List<Component> bad = dependencies.stream().filter(d -> instability.get(d) > instability.get(c)).toList();
            // With 3 dependencies 0.9 is needed, so one bad one suffices; with 10, three are
            // needed. The emptiness check keeps a container without dependencies from passing 0 ≥
            // 0.
            if (!bad.isEmpty() && bad.size() >= MIN_BAD_RATIO * dependencies.size()) {
                ArchitecturalSmell smell = graph.addSmell(getName(), label);
                smell.addAffected(c, ArchitecturalSmell.CENTRE);
                bad.forEach(d -> smell.addAffected(d, ArchitecturalSmell.BAD_DEP));
            }
        }
    }
}
