/*
 * Typed view over a dependency-graph vertex that reads and writes its name, path and external
 * properties and walks its edges. Dependencies and dependants follow dependsOn edges out and in,
 * while containers and members follow belongsTo edges out and in. Neighbours are wrapped through
 * DependencyGraph.frame, so a container vertex comes back as a Container.
 */
package com.meltenia.data.graphs.depend;

import com.syncleus.ferma.AbstractVertexFrame;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;

/**
 * A unit (class or file), a container (package or directory) or a function.
 */
public class Component extends AbstractVertexFrame {

    public static final String NAME = "name";
    public static final String RELATIVE_FILE_PATH = "relativeFilePath";
    public static final String REAL_FILE_PATH = "realFilePath";
    public static final String EXTERNAL = "external";

    public String getName() {
        return getProperty(NAME);
    }

    /** The vertex label: unit, container or function. */
    public String getType() {
        return getElement().label();
    }

    public String getRelativeFilePath() {
        return getProperty(RELATIVE_FILE_PATH);
    }

    public void setRelativeFilePath(String path) {
        setProperty(RELATIVE_FILE_PATH, path);
    }

    public void setRealFilePath(String path) {
        setProperty(REAL_FILE_PATH, path);
    }

    public boolean isExternal() {
        // A missing property counts as not external.
        return Boolean.TRUE.equals(getProperty(EXTERNAL));
    }

    public void setExternal(boolean external) {
        setProperty(EXTERNAL, external);
    }

    public Set<Component> getDependencies() {
        return neighbours(Direction.OUT, DependencyGraph.DEPENDS_ON);
    }

    public Set<Component> getDependants() {
        return neighbours(Direction.IN, DependencyGraph.DEPENDS_ON);
    }

    public Set<Component> getMembers() {
        return neighbours(Direction.IN, DependencyGraph.BELONGS_TO);
    }

    public Set<Component> getContainers() {
        return neighbours(Direction.OUT, DependencyGraph.BELONGS_TO);
    }

    protected Set<Component> neighbours(Direction direction, String label) {
        Set<Component> neighbours = new LinkedHashSet<>();
        // The LinkedHashSet keeps the order in which the edges are returned.
        getElement().vertices(direction, label).forEachRemaining(
                v -> neighbours.add((Component) DependencyGraph.frame(getGraph(), v)));
        return neighbours;
    }
}
