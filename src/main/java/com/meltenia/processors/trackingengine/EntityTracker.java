package com.meltenia.processors.trackingengine;

import static com.meltenia.data.graphs.temporal.TemporalGraph.*;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.temporal.TemporalGraph;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.data.smells.ArchitecturalSmell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;

/**
 * Adds a version to the project's temporal graph: each of its smells and components becomes an
 * instant of the entity it continues from the previous tracked version, or of a new entity.
 */
public class EntityTracker implements TrackerProcessor {

    private static final Logger logger = LogManager.getLogger(EntityTracker.class);
    private static final double MIN_SMELL_SIMILARITY = 0.5;

    private final ISmellSimilarityScorer smellScorer;
    private final IComponentSimilarityScorer componentScorer;

    public EntityTracker() {
        this(new JaccardSmellSimilarityScorer(), new ExactMatchComponentSimilarityScorer());
    }

    public EntityTracker(ISmellSimilarityScorer smellScorer, IComponentSimilarityScorer componentScorer) {
        this.smellScorer = smellScorer;
        this.componentScorer = componentScorer;
    }

    @Override
    public String getName() {
        return "EntityTracker";
    }

    /** Tracks the first version from the last analysed one on that has its graph loaded and is not tracked yet. */
    @Override
    public void process(Project project) {
        if (project.getTemporalGraph() == null) {
            project.setTemporalGraph(new TemporalGraph());
            if (project.getTemporalGraphBytes() != null) {
                project.getTemporalGraph().fromBytes(project.getTemporalGraphBytes());
            }
        }
        TemporalGraph tg = project.getTemporalGraph();
        Set<Long> tracked = tg.getVersions().stream().map(TemporalGraph::index).collect(Collectors.toSet());
        Optional<Version> next = project.getVersions().stream().filter(v -> v.getVersionIndex() >= project.getLastAnalysedVersionIndex()
                && v.hasDependencyGraph() && !tracked.contains(v.getVersionIndex())).findFirst();
        if (next.isEmpty()) {
            logger.warn("No version of {} to track", project.getName());
            return;
        }
        Version version = next.get();
        Optional<Vertex> previous = tg.getVersions().stream().filter(v -> index(v) < version.getVersionIndex())
                .max(Comparator.comparingLong(TemporalGraph::index));
        Map<String, String> renames = previous
                .flatMap(p -> project.getVersions().stream().filter(v -> v.getVersionIndex() == index(p)).findFirst())
                .map(p -> componentScorer.getRenamedPaths(p, version)).orElse(Map.of());
        Map<String, List<Edge>> instants = previous.map(p -> IteratorUtils.stream(p.edges(Direction.IN, HAS_INSTANT)))
                .orElse(Stream.of()).collect(Collectors.groupingBy(e -> e.outVertex().label()));
        Vertex current = tg.addVersion(version);
        Map<String, String> newNames = trackComponents(tg, instants.getOrDefault(COMPONENT, List.of()), current,
                version.getDependencyGraph().getAllComponents(), renames);
        trackSmells(tg, instants.getOrDefault(SMELL, List.of()), current, version.getDependencyGraph().getArchSmells(), newNames);
        logger.info("Tracked version {}", version.toVersionString());
    }

    /** Returns the new names of the components matched through a rename, by previous name. */
    private Map<String, String> trackComponents(TemporalGraph tg, List<Edge> previous, Vertex current,
                                                List<Component> components, Map<String, String> renames) {
        Map<String, Component> byName = new HashMap<>();
        Map<String, Component> byPath = new HashMap<>();
        components.forEach(c -> {
            byName.put(c.getType() + ':' + c.getName(), c);
            byPath.putIfAbsent(c.getType() + ':' + c.getRelativeFilePath(), c);
        });
        Map<Vertex, Vertex> entities = new HashMap<>();
        List<Edge> unmatched = new ArrayList<>();
        for (Edge e : previous) {
            Component c = byName.get(e.outVertex().value(COMPONENT_TYPE) + ":" + e.value(NAME));
            if (c == null || entities.putIfAbsent(c.getElement(), e.outVertex()) != null) {
                unmatched.add(e);
            }
        }
        Map<String, String> newNames = new HashMap<>();
        for (Edge e : unmatched) {
            String renamed = renames.get(e.<String>property(RELATIVE_FILE_PATH).orElse(""));
            Component c = renamed == null ? null : byPath.get(e.outVertex().value(COMPONENT_TYPE) + ":" + renamed);
            if (c != null && entities.putIfAbsent(c.getElement(), e.outVertex()) == null) {
                newNames.put(e.value(NAME), c.getName());
            }
        }
        for (Component c : components) {
            Vertex entity = entities.computeIfAbsent(c.getElement(),
                    k -> add(tg.getGraph().addVertex(COMPONENT), NAME, c.getName(), COMPONENT_TYPE, c.getType()));
            add(entity.addEdge(HAS_INSTANT, current, VERSION_INDEX, index(current)),
                    NAME, c.getName(), RELATIVE_FILE_PATH, c.getRelativeFilePath());
        }
        return newNames;
    }

    private record Match(Edge previous, ArchitecturalSmell smell, double score) {
    }

    /** Best scores match first; only smells of a kind sharing a component are compared. */
    private void trackSmells(TemporalGraph tg, List<Edge> previous, Vertex current,
                             List<ArchitecturalSmell> smells, Map<String, String> newNames) {
        Map<Edge, Set<String>> previousAffected = new HashMap<>();
        Map<String, List<Edge>> byKindAndComponent = new HashMap<>();
        for (Edge e : previous) {
            Set<String> affected = affected(e).stream().map(n -> newNames.getOrDefault(n, n)).collect(Collectors.toSet());
            previousAffected.put(e, affected);
            String kind = e.outVertex().value(SMELL_TYPE) + ":" + e.outVertex().value(AFFECTED_TYPE) + ":";
            affected.forEach(n -> byKindAndComponent.computeIfAbsent(kind + n, k -> new ArrayList<>()).add(e));
        }
        Map<ArchitecturalSmell, Set<String>> currentAffected = new HashMap<>();
        List<Match> candidates = new ArrayList<>();
        for (ArchitecturalSmell s : smells) {
            Set<String> affected = s.getAffectedComponents().stream().map(Component::getName).collect(Collectors.toCollection(TreeSet::new));
            currentAffected.put(s, affected);
            affected.stream().flatMap(n -> byKindAndComponent.getOrDefault(s.getType() + ":" + s.getAffectedType() + ":" + n, List.of()).stream())
                    .distinct().forEach(e -> candidates.add(new Match(e, s, smellScorer.score(previousAffected.get(e), affected))));
        }
        candidates.sort(Comparator.comparingDouble(Match::score).reversed());
        Map<ArchitecturalSmell, Vertex> entities = new HashMap<>();
        Set<Edge> used = new HashSet<>();
        for (Match m : candidates) {
            if (m.score() >= MIN_SMELL_SIMILARITY && !entities.containsKey(m.smell()) && used.add(m.previous())) {
                entities.put(m.smell(), m.previous().outVertex());
            }
        }
        for (ArchitecturalSmell s : smells) {
            Vertex entity = entities.computeIfAbsent(s,
                    k -> add(tg.getGraph().addVertex(SMELL), SMELL_TYPE, s.getType(), AFFECTED_TYPE, s.getAffectedType()));
            add(entity.addEdge(HAS_INSTANT, current, VERSION_INDEX, index(current)),
                    SIZE, s.getProperty(SIZE), AFFECTED, String.join(";", currentAffected.get(s)));
        }
    }
}
