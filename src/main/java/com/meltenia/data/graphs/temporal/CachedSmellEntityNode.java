package com.meltenia.data.graphs.temporal;

import static com.meltenia.data.graphs.temporal.TemporalGraph.*;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

/** A smell entity that keeps its first instant once read; safe to share between threads. */
public class CachedSmellEntityNode extends SmellEntityNode {

    private Optional<HasInstantEdge> firstInstant;
    private long firstIndex;
    private Set<String> firstAffected;

    public static CachedSmellEntityNode toCached(SmellEntityNode node) {
        return node.getGraph().frameElementExplicit(node.getElement(), CachedSmellEntityNode.class);
    }

    public synchronized Optional<HasInstantEdge> getFirstInstantEdge() {
        // Null means not yet read. An empty Optional means the entity has no instant.
        if (firstInstant == null) {
            // The instant with the lowest version index is taken as the first.
            firstInstant = Optional.ofNullable(traverse(v -> v.outE(HAS_INSTANT).order().by(VERSION_INDEX))
                    .nextOrDefaultExplicit(HasInstantEdge.class, null));
            // Without an instant the index is 0 and nothing is affected, so precedesBy is then
            // false.
            firstIndex = firstInstant.map(HasInstantEdge::getVersionIndex).orElse(0L);
            firstAffected = firstInstant.map(e -> affected(e.getElement())).orElse(Set.of());
        }
        return firstInstant;
    }

    /** Whether other is first seen 1 to lag versions after this one, affecting a component this one affected then. */
    public boolean precedesBy(CachedSmellEntityNode other, int lag) {
        getFirstInstantEdge();
        other.getFirstInstantEdge();
        // Example: this first seen at 3 and other at 5 gives distance 2. That is true for lag 2 if
        // they share a component, false for lag 1. The same index is never a precedence.
        long distance = other.firstIndex - firstIndex;
        return distance > 0 && distance <= lag && !Collections.disjoint(firstAffected, other.firstAffected);
    }

    public synchronized void clearCache() {
        firstInstant = null;
        firstAffected = null;
    }
}
