/*
 * Holds the tracking history as a TinkerGraph of version, smell and component vertices, with
 * entities linked to per-version instants by hasInstant edges. GraphML conversion reuses
 * DependencyGraph's static helpers. Static property helpers store only non-null values and read
 * version indexes and affected-component names back out.
 */
package com.meltenia.data.graphs.temporal;

import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.project.Version;
import com.syncleus.ferma.DelegatingFramedGraph;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;

import lombok.Getter;

/** Each smell and component entity has an instant per version; long ids survive a GraphML round trip. */
public class TemporalGraph {

    public static final String VERSION = "version", SMELL = "smell", COMPONENT = "component", HAS_INSTANT = "hasInstant";
    public static final String VERSION_INDEX = "versionIndex", VERSION_ID = "versionId", VERSION_DATE = "versionDate";
    public static final String SMELL_TYPE = "smellType", AFFECTED_TYPE = "affectedType", SIZE = "Size", AFFECTED = "affected";
    public static final String NAME = "name", COMPONENT_TYPE = "componentType", RELATIVE_FILE_PATH = "relativeFilePath";

    @Getter
    private final TinkerGraph graph = TinkerGraph.open(new MapConfiguration(Map.of(
            TinkerGraph.GREMLIN_TINKERGRAPH_VERTEX_ID_MANAGER, "LONG", TinkerGraph.GREMLIN_TINKERGRAPH_EDGE_ID_MANAGER, "LONG")));

    public TemporalGraph() {
    }

    public TemporalGraph(String graphMLFile) {
        try {
            fromBytes(Files.readAllBytes(Path.of(graphMLFile)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public byte[] toBytes() {
        return DependencyGraph.toBytes(graph);
    }

    public void fromBytes(byte[] bytes) {
        // Unlike DependencyGraph's instance method, nothing is cleared first, so loading twice
        // merges both graphs.
        DependencyGraph.fromBytes(bytes, graph);
    }

    public List<SmellEntityNode> getAllSmells() {
        // Builds a new framed view on each call and returns an unmodifiable copy of the list.
        return List.copyOf(new DelegatingFramedGraph<>(graph).traverse(g -> g.V().hasLabel(SMELL)).toListExplicit(SmellEntityNode.class));
    }

    public List<Vertex> getVersions() {
        return graph.traversal().V().hasLabel(VERSION).toList();
    }

    public Vertex addVersion(Version version) {
        // A null id or date is skipped by add rather than stored.
        return add(graph.addVertex(VERSION), VERSION_INDEX, version.getVersionIndex(), VERSION_ID, version.getVersionId(),
                VERSION_DATE, version.getVersionDate());
    }

    /** Sets the key-value pairs whose value is not null. */
    public static <E extends Element> E add(E element, Object... keyValues) {
        // Pairs are read two at a time; an odd-length array throws ArrayIndexOutOfBoundsException
        // at the last key. Example: add(v, "a", 1, "b", null) sets only a.
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                // Keys must be Strings or this cast throws ClassCastException.
                element.property((String) keyValues[i], keyValues[i + 1]);
            }
        }
        return element;
    }

    public static long index(Element element) {
        // Going through Number means an index stored as int or as long both read back as long.
        return ((Number) element.value(VERSION_INDEX)).longValue();
    }

    /** The component names of an instant's affected property. */
    public static Set<String> affected(Element instant) {
        String names = instant.<String>property(AFFECTED).orElse("");
        // Example: "A;B" gives {A, B} and an absent property gives an empty set; Set.of throws
        // IllegalArgumentException on a repeated name such as "A;A".
        return names.isEmpty() ? Set.of() : Set.of(names.split(";"));
    }
}
