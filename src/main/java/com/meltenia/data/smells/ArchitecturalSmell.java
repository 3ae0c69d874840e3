/*
 * Wraps a smell vertex. The type and the affected label are vertex properties, and each affected
 * component is linked by an outgoing DependencyGraph.AFFECTS edge whose role property names its
 * part. The constants are those keys and role values, which subclasses use to read components by
 * role.
 */
package com.meltenia.data.smells;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.syncleus.ferma.AbstractVertexFrame;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;

/**
 * A smell vertex, linked to the components it affects by "affects" edges with a role.
 */
public class ArchitecturalSmell extends AbstractVertexFrame {

    public static final String SMELL_TYPE = "smellType";
    public static final String AFFECTED_TYPE = "affectedType";
    public static final String ROLE = "role";
    public static final String MEMBER = "member";
    public static final String CENTRE = "centre";
    public static final String IN = "in";
    public static final String OUT = "out";
    public static final String BAD_DEP = "badDep";

    public String getType() {
        return getProperty(SMELL_TYPE);
    }

    /** The label of the components it affects. */
    public String getAffectedType() {
        return getProperty(AFFECTED_TYPE);
    }

    public Set<Component> getAffectedComponents() {
        return getAffected(null);
    }

    public void addAffected(Component component, String role) {
        // Adds a new edge on every call, so adding the same component twice gives two edges.
        getElement().addEdge(DependencyGraph.AFFECTS, component.getElement(), ROLE, role);
    }

    /** The components affected in that role; null for every role. */
    @SuppressWarnings("unchecked")
    protected <C extends Component> Set<C> getAffected(String role) {
        Set<C> affected = new LinkedHashSet<>();
        getElement().edges(Direction.OUT, DependencyGraph.AFFECTS).forEachRemaining(e -> {
            // A null role takes every edge. The cast to C is unchecked, so a wrong element type
            // only fails where an element is used.
            if (role == null || role.equals(e.value(ROLE))) {
                affected.add((C) DependencyGraph.frame(getGraph(), e.inVertex()));
            }
        });
        return affected;
    }
}
