/*
 * Adds one newly analysed version to the project's temporal graph. It loads or creates the graph,
 * picks the next untracked version, finds the closest earlier tracked version and its instant
 * edges, then matches components before smells, because smells are compared by component names and
 * the renames found for components feed smell matching. A matched item joins the earlier entity
 * vertex and an unmatched one gets a new entity vertex; either way a HAS_INSTANT edge into the new
 * version vertex records this version's data.
 */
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;

import lombok.AllArgsConstructor;

/** Makes each smell and component of a version an instant of the entity it continues, or of a new one. */
@AllArgsConstructor
public class EntityTracker implements TrackerProcessor {

    private static final Logger logger = LogManager.getLogger(EntityTracker.class);

    /**
     * Scores how alike an earlier and a current smell are.
     */
    private final ISmellSimilarityScorer smellScorer;
    /**
     * Supplies renamed file paths, so a component whose file moved keeps its entity.
     */
    private final IComponentSimilarityScorer componentScorer;

    /**
     * Defaults to Jaccard smell matching and no rename detection.
     */
    public EntityTracker() {
        this(new JaccardSmellSimilarityScorer(), new ExactMatchComponentSimilarityScorer());
    }

    /** Tracks the first version from the last analysed one on that has its graph loaded and is not tracked yet. */
    @Override
    public void process(Project project) {
        // The graph is built on first use, from stored bytes when there are any, otherwise empty;
        // later calls reuse it.
        if (project.getTemporalGraph() == null) {
            project.setTemporalGraph(new TemporalGraph());
            Optional.ofNullable(project.getTemporalGraphBytes()).ifPresent(project.getTemporalGraph()::fromBytes);
        }
        TemporalGraph tg = project.getTemporalGraph();
        // Indices of versions already in the temporal graph, so a version is never added twice.
        Set<Long> tracked = tg.getVersions().stream().map(TemporalGraph::index).collect(Collectors.toSet());
        // The first match in project order is taken, so each call tracks at most one version.
        Version version = project.getVersions().stream().filter(v -> v.getVersionIndex() >= project.getLastAnalysedVersionIndex()
                && v.hasDependencyGraph() && !tracked.contains(v.getVersionIndex())).findFirst().orElse(null);
        if (version == null) {
            logger.warn("No version of {} to track", project.getName());
            return;
        }
        // The tracked version with the largest index below the new one is the one continued.
        Optional<Vertex> previous = tg.getVersions().stream().filter(v -> index(v) < version.getVersionIndex())
                .max(Comparator.comparingLong(TemporalGraph::index));
        // Renames are requested only when that earlier vertex's index also matches a project
        // version; otherwise an empty map is used.
        Map<String, String> renames = previous
                .flatMap(p -> project.getVersions().stream().filter(v -> v.getVersionIndex() == index(p)).findFirst())
                .map(p -> componentScorer.getRenamedPaths(p, version)).orElse(Map.of());
        // Instant edges into the earlier version, grouped by the label of their entity vertex so
        // components and smells are matched apart; with no earlier version both groups are empty
        // and everything gets a new entity.
        Map<String, List<Edge>> instants = previous.stream().flatMap(p -> IteratorUtils.stream(p.edges(Direction.IN, HAS_INSTANT)))
                .collect(Collectors.groupingBy(e -> e.outVertex().label()));
        Vertex current = tg.addVersion(version);
        // Components go first because the name changes they return are needed to compare smells.
        Map<String, String> newNames = trackComponents(instants.getOrDefault(COMPONENT, List.of()), current,
                version.getDependencyGraph().getAllComponents(), renames);
        trackSmells(instants.getOrDefault(SMELL, List.of()), current, version.getDependencyGraph().getArchSmells(), newNames);
        logger.info("Tracked version {}", version.toVersionString());
    }

    /** Matches by name, then by renamed file; returns the new names of the latter by previous name. */
    private Map<String, String> trackComponents(List<Edge> previous, Vertex current, List<Component> components,
                                                Map<String, String> renames) {
        // Keyed by type and name, or by type and file path; for a duplicate name the last
        // component wins, for a duplicate path the first.
        Map<String, Component> byName = new HashMap<>(), byPath = new HashMap<>();
        components.forEach(c -> {
            byName.put(c.getType() + ':' + c.getName(), c);
            byPath.putIfAbsent(c.getType() + ':' + c.getRelativeFilePath(), c);
        });
        Map<Component, Vertex> entities = new HashMap<>();
        Map<String, String> newNames = new HashMap<>();
        // First pass: each earlier instant claims the current component with the same type and
        // recorded name; those that fail go on to the rename pass.
        List<Edge> unmatched = previous.stream()
                .filter(e -> !claim(entities, byName.get(e.outVertex().value(COMPONENT_TYPE) + ":" + e.value(NAME)), e)).toList();
        for (Edge e : unmatched) {
            // Second pass: the earlier file path is mapped through the renames, and the component
            // of the same type at the new path is claimed.
            String renamed = renames.get(e.<String>property(RELATIVE_FILE_PATH).orElse(""));
            Component c = renamed == null ? null : byPath.get(e.outVertex().value(COMPONENT_TYPE) + ":" + renamed);
            if (claim(entities, c, e)) {
                // The old-to-new name pair lets smell matching treat the renamed component as
                // shared.
                newNames.put(e.value(NAME), c.getName());
            }
        }
        // Unclaimed components get a fresh entity vertex with their name and type; every component
        // then gets an instant edge carrying its name and path in this version.
        for (Component c : components) {
            Vertex entity = entities.computeIfAbsent(c,
                    k -> add(current.graph().addVertex(COMPONENT), NAME, c.getName(), COMPONENT_TYPE, c.getType()));
            add(entity.addEdge(HAS_INSTANT, current, VERSION_INDEX, index(current)),
                    NAME, c.getName(), RELATIVE_FILE_PATH, c.getRelativeFilePath());
        }
        return newNames;
    }

    /**
     * Succeeds only for a non-null component not claimed yet, so each current component continues
     * at most one earlier entity.
     */
    private static boolean claim(Map<Component, Vertex> entities, Component component, Edge previous) {
        return component != null && entities.putIfAbsent(component, previous.outVertex()) == null;
    }

    /**
     * A candidate pairing of an earlier smell instant with a current smell, with its similarity.
     */
    private record Match(Edge previous, ArchitecturalSmell smell, double score) {
    }

    /** Best scores match first, from 0.5 on; only smells of a kind sharing a component are compared. */
    private void trackSmells(List<Edge> previous, Vertex current, List<ArchitecturalSmell> smells, Map<String, String> newNames) {
        // Earlier affected names are translated through the component renames, so a renamed member
        // still counts as shared.
        Map<Edge, Set<String>> previousAffected = new HashMap<>();
        // Maps kind (smell type and affected type) plus one component name to the earlier instants
        // containing it, so only overlapping smells are compared.
        Map<String, List<Edge>> byKindAndComponent = new HashMap<>();
        for (Edge e : previous) {
            previousAffected.put(e, affected(e).stream().map(n -> newNames.getOrDefault(n, n)).collect(Collectors.toSet()));
            previousAffected.get(e).forEach(n -> byKindAndComponent.computeIfAbsent(e.outVertex().value(SMELL_TYPE) + ":"
                    + e.outVertex().value(AFFECTED_TYPE) + ":" + n, k -> new ArrayList<>()).add(e));
        }
        // Sorted sets, so the AFFECTED string stored later lists names in order.
        Map<ArchitecturalSmell, Set<String>> currentAffected = smells.stream().collect(Collectors.toMap(s -> s,
                s -> s.getAffectedComponents().stream().map(Component::getName).collect(Collectors.toCollection(TreeSet::new))));
        // For each current smell, each earlier instant of the same kind sharing at least one
        // component is scored once; the pairs are sorted from highest score.
        List<Match> candidates = smells.stream().flatMap(s -> currentAffected.get(s).stream()
                .flatMap(n -> byKindAndComponent.getOrDefault(s.getType() + ":" + s.getAffectedType() + ":" + n, List.of()).stream())
                .distinct().map(e -> new Match(e, s, smellScorer.score(previousAffected.get(e), currentAffected.get(s)))))
                .sorted(Comparator.comparingDouble(Match::score).reversed()).toList();
        Map<ArchitecturalSmell, Vertex> entities = new HashMap<>();
        Set<Edge> used = new HashSet<>();
        // Greedy assignment: with scores A–x 0.8, B–x 0.7 and A–y 0.6, A takes x, B finds x used,
        // and A–y is skipped since A is matched. used.add runs last, so rejected pairs do not mark
        // an instant as used.
        for (Match m : candidates) {
            if (m.score() >= 0.5 && !entities.containsKey(m.smell()) && used.add(m.previous())) {
                entities.put(m.smell(), m.previous().outVertex());
            }
        }
        // Unmatched smells start a new entity; every smell's instant edge stores its size and its
        // affected names joined by ';'.
        for (ArchitecturalSmell s : smells) {
            Vertex entity = entities.computeIfAbsent(s,
                    k -> add(current.graph().addVertex(SMELL), SMELL_TYPE, s.getType(), AFFECTED_TYPE, s.getAffectedType()));
            add(entity.addEdge(HAS_INSTANT, current, VERSION_INDEX, index(current)),
                    SIZE, s.getProperty(SIZE), AFFECTED, String.join(";", currentAffected.get(s)));
        }
    }
}
