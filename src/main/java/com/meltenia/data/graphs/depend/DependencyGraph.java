/*
 * Wraps an in-memory TinkerGraph holding one version's units, containers, functions and smell
 * vertices, with a Ferma framed view that hands out typed wrappers. Components are found or
 * created by label and name. dependsOn edges carry a weight counting repeated dependencies, and
 * belongsTo edges link each unit to a single container. The graph converts to and from GraphML
 * bytes; the static byte helpers are also used by the temporal graph. Every vertex handed out
 * passes through frame, which picks the wrapper class from the label and, for smells, from the
 * smell type.
 */
package com.meltenia.data.graphs.depend;

import com.meltenia.data.smells.ArchitecturalSmell;
import com.meltenia.data.smells.CDSmell;
import com.meltenia.data.smells.GCSmell;
import com.meltenia.data.smells.HLSmell;
import com.meltenia.data.smells.UDSmell;
import com.syncleus.ferma.DelegatingFramedGraph;
import com.syncleus.ferma.FramedGraph;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.T;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.io.graphml.GraphMLReader;
import org.apache.tinkerpop.gremlin.structure.io.graphml.GraphMLWriter;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;

import lombok.Getter;

/**
 * The dependency graph of one version: units (classes or files) and containers (packages or
 * directories) linked by dependencies, and the smells that affect them.
 */
public class DependencyGraph {

    public static final String UNIT = "unit";
    public static final String CONTAINER = "container";
    public static final String FUNCTION = "function";
    public static final String SMELL = "smell";
    public static final String DEPENDS_ON = "dependsOn";
    public static final String BELONGS_TO = "belongsTo";
    public static final String AFFECTS = "affects";

    @Getter
    private TinkerGraph graph;
    /**
     * Must be rebuilt whenever graph is replaced, which is why clear sets both together.
     */
    private FramedGraph framedGraph;
    /**
     * Only ever set true, by setDirty; no method here resets it.
     */
    private boolean dirty;

    public DependencyGraph() {
        clear();
    }

    private void clear() {
        // A fresh graph discards all earlier content, so the instance fromBytes replaces rather
        // than merges.
        graph = TinkerGraph.open();
        framedGraph = new DelegatingFramedGraph<>(graph);
    }

    /** Replaces the graph with the GraphML file's. */
    public void readFromFile(String file) {
        try {
            fromBytes(Files.readAllBytes(Path.of(file)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public byte[] toBytes() {
        return toBytes(graph);
    }

    public void fromBytes(byte[] bytes) {
        clear();
        fromBytes(bytes, graph);
    }

    public static byte[] toBytes(Graph graph) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Normalised output writes elements and keys in sorted order, so the same graph gives
            // the same bytes.
            GraphMLWriter.build().normalize(true).create().writeGraph(out, graph);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Adds the GraphML's vertices and edges to the graph. */
    public static void fromBytes(byte[] bytes, Graph graph) {
        try {
            // Reads into the given graph without clearing it; the instance fromBytes clears first.
            GraphMLReader.build().create().readGraph(new ByteArrayInputStream(bytes), graph);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean isEmpty() {
        // Empty means no vertices at all, which Meltenia treats as a graph still to be parsed.
        return !graph.vertices().hasNext();
    }

    public void setDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public Graph.Variables getVariables() {
        return graph.variables();
    }

    public List<ArchitecturalSmell> getArchSmells() {
        // Vertices are wrapped anew on each call, so the list is a snapshot.
        return graph.traversal().V().hasLabel(SMELL).toList().stream().map(v -> (ArchitecturalSmell) frame(v)).toList();
    }

    /** Units, containers and functions. */
    public List<Component> getAllComponents() {
        return getComponents(UNIT, CONTAINER, FUNCTION);
    }

    public List<Component> getComponents(String... labels) {
        // hasLabel takes a first label plus the rest, so the first is passed twice without
        // changing the match; at least one label is required or labels[0] throws.
        return graph.traversal().V().hasLabel(labels[0], labels).toList().stream().map(v -> (Component) frame(v)).toList();
    }

    /** The component with that label and name, created when missing. */
    public Component getOrCreateComponent(String label, String name) {
        // A repeated call with the same label and name returns the vertex already created rather
        // than adding a second one.
        return graph.traversal().V().hasLabel(label).has(Component.NAME, name).tryNext()
                .map(v -> (Component) frame(v))
                .orElseGet(() -> (Component) frame(graph.addVertex(T.label, label, Component.NAME, name)));
    }

    /** Adds a dependency, or one more to its weight. */
    public void addDependency(Component from, Component to) {
        // Finds the existing from-to dependsOn edge or creates one with weight 0, then adds 1: the
        // first call leaves weight 1, the second weight 2.
        Edge edge = graph.traversal().V(from.getElement()).outE(DEPENDS_ON).where(
                        org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__.inV().is(to.getElement()))
                .tryNext().orElseGet(() -> from.getElement().addEdge(DEPENDS_ON, to.getElement(), "weight", 0));
        edge.property("weight", (Integer) edge.value("weight") + 1);
    }

    /** Adds a dependency between units, and one between their containers when these differ. */
    public void addUnitDependency(Component from, Component to) {
        addDependency(from, to);
        // Each unit must already have a container or next() throws NoSuchElementException; only
        // the first container is used.
        Component source = from.getContainers().iterator().next();
        Component target = to.getContainers().iterator().next();
        // Units in the same container add no container self-loop. Example: a in p depending on b
        // in q adds weight 1 to a-b and to p-q.
        if (!source.equals(target)) {
            addDependency(source, target);
        }
    }

    public void addBelongsTo(Component unit, Component container) {
        // A unit keeps the first container it is given; later calls with another container do
        // nothing.
        if (!unit.getElement().edges(Direction.OUT, BELONGS_TO).hasNext()) {
            unit.getElement().addEdge(BELONGS_TO, container.getElement());
        }
    }

    public ArchitecturalSmell addSmell(String smellType, String affectedType) {
        // The smell type set here is what frame reads to choose the smell's wrapper class.
        return (ArchitecturalSmell) frame(graph.addVertex(T.label, SMELL,
                ArchitecturalSmell.SMELL_TYPE, smellType, ArchitecturalSmell.AFFECTED_TYPE, affectedType));
    }

    public Set<ArchitecturalSmell> getSmellTypesAffectingFast(Map<Vertex, ArchitecturalSmell> smells,
                                                              Set<? extends Component> components) {
        // Union of the smells affecting each given component.
        Set<ArchitecturalSmell> affecting = new HashSet<>();
        components.forEach(c -> affecting.addAll(getSmellTypesAffectingFast(smells, c)));
        return affecting;
    }

    /** The smells of the map that affect the component. */
    public Set<ArchitecturalSmell> getSmellTypesAffectingFast(Map<Vertex, ArchitecturalSmell> smells,
                                                              Component component) {
        Set<ArchitecturalSmell> affecting = new HashSet<>();
        // An affecting vertex with no entry in the map contributes null.
        component.getElement().vertices(Direction.IN, AFFECTS).forEachRemaining(v -> affecting.add(smells.get(v)));
        // Drops that null, so only smells present in the map are returned.
        affecting.remove(null);
        return affecting;
    }

    /** Frames a vertex by its label, and a smell by its type, always with the same class. */
    public static Object frame(FramedGraph framedGraph, Vertex v) {
        // Example: a smell vertex whose smellType is HL frames as HLSmell, while a missing or
        // unknown type frames as plain ArchitecturalSmell; unit and function vertices frame as
        // Component.
        Class<?> type = switch (v.label()) {
            case CONTAINER -> Container.class;
            case SMELL -> switch (Objects.toString(v.property(ArchitecturalSmell.SMELL_TYPE).orElse(""))) {
                case "CD" -> CDSmell.class;
                case "GC" -> GCSmell.class;
                case "HL" -> HLSmell.class;
                case "UD" -> UDSmell.class;
                default -> ArchitecturalSmell.class;
            };
            default -> Component.class;
        };
        // Explicit framing uses the given class directly rather than any type information stored
        // on the element.
        return framedGraph.frameElementExplicit(v, type);
    }

    private Object frame(Vertex v) {
        return frame(framedGraph, v);
    }
}
