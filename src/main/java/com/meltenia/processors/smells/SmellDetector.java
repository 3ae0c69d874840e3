package com.meltenia.processors.smells;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A detector named after its class (CD for CDDetector), run on the components of one type that are not
 * external and on their dependencies among components of the same type: by default units, then containers.
 */
abstract class SmellDetector implements IGraphProcessor {

    @Override
    public String getName() {
        // CDDetector yields CD. A class without the suffix keeps its full simple name.
        return getClass().getSimpleName().replace("Detector", "");
    }

    @Override
    public Type getType() {
        return Type.SMELL_DETECTOR;
    }

    @Override
    public void process(DependencyGraph graph) {
        // Units are processed before containers, so unit smells are added to the graph first.
        detect(graph, DependencyGraph.UNIT);
        detect(graph, DependencyGraph.CONTAINER);
    }

    void detect(DependencyGraph graph, String label) {
        // External components are dropped here. sameType drops them again from each neighbour set.
        detect(graph, label, graph.getComponents(label).stream().filter(c -> !c.isExternal()).toList());
    }

    abstract void detect(DependencyGraph graph, String label, List<Component> components);

    /** The components of the same type that it depends on. */
    static Set<Component> out(Component component) {
        return sameType(component, component.getDependencies());
    }

    /** The components of the same type that depend on it. */
    static Set<Component> in(Component component) {
        return sameType(component, component.getDependants());
    }

    private static Set<Component> sameType(Component component, Set<Component> neighbours) {
        // Comparing elements removes a component's edge to itself, so self-dependencies never
        // count as neighbours.
        return neighbours.stream().filter(n -> !n.isExternal() && n.getType().equals(component.getType())
                && !n.getElement().equals(component.getElement())).collect(Collectors.toSet());
    }
}
