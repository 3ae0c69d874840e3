package com.meltenia.processors.smells;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * What the detectors look at: the components of one type that are not external, and their
 * dependencies among components of the same type.
 */
final class Neighbours {

    private Neighbours() {
    }

    static List<Component> components(DependencyGraph graph, String label) {
        return graph.getComponents(label).stream().filter(c -> !c.isExternal()).toList();
    }

    /** The components of the same type that it depends on. */
    static Set<Component> out(Component component) {
        return sameType(component, component.getDependencies());
    }

    /** The components of the same type that depend on it. */
    static Set<Component> in(Component component) {
        return sameType(component, component.getDependants());
    }

    private static Set<Component> sameType(Component component, Set<Component> neighbours) {
        return neighbours.stream().filter(n -> !n.isExternal() && n.getType().equals(component.getType())
                && !n.getElement().equals(component.getElement())).collect(Collectors.toSet());
    }
}
