/*
 * Finds cyclic dependencies with an iterative Tarjan strongly-connected-components search over the
 * given components and their same-type dependencies. An explicit path stack stands in for
 * recursion, and each component keeps its own edge iterator, so a component resumed after a child
 * finishes continues with its next edge. Every strongly connected set of two or more components
 * becomes one smell, with all members marked. For example, with A->B and B->A, A gets index 0 and
 * B index 1; B sees A on the stack and lowers its low to 0; A then finishes as root and pops both.
 */
package com.meltenia.processors.smells;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.smells.ArchitecturalSmell;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cyclic dependency: each strongly connected set of two or more components of one type (iterative Tarjan).
 */
public class CDDetector extends SmellDetector {

    @Override
    void detect(DependencyGraph graph, String label, List<Component> components) {
        // Discovery order of each visited component; index.size() at insertion gives the next
        // number, so indices run 0, 1, 2 in visit order.
        Map<Component, Integer> index = new HashMap<>();
        Map<Component, Integer> low = new HashMap<>();
        // Per component, the iterator over its outgoing neighbours, kept so exploration of that
        // component can be resumed edge by edge.
        Map<Component, Iterator<Component>> next = new HashMap<>();
        Set<Component> onStack = new HashSet<>();
        // Tarjan stack of visited components not yet assigned to a finished set; onStack mirrors
        // it for constant-time membership checks.
        Deque<Component> stack = new ArrayDeque<>();
        // Replaces the recursion stack: its top is the component being explored, and the element
        // below it is that component's parent.
        Deque<Component> path = new ArrayDeque<>();
        for (Component start : components) {
            // A start already reached by an earlier search is not pushed, so the while loop does
            // nothing for it.
            if (!index.containsKey(start)) {
                path.push(start);
            }
            while (!path.isEmpty()) {
                Component v = path.peek();
                if (!index.containsKey(v)) {
                    // low is stored before index, so both read the same index.size(); the other
                    // order would leave low one larger.
                    low.put(v, index.size());
                    index.put(v, index.size());
                    next.put(v, out(v).iterator());
                    stack.push(v);
                    onStack.add(v);
                }
                // Only one edge is taken per loop turn, so exploring a child and returning to its
                // parent interleave as they would in recursion.
                if (next.get(v).hasNext()) {
                    Component w = next.get(v).next();
                    if (!index.containsKey(w)) {
                        path.push(w);
                    } else if (onStack.contains(w)) {
                        low.merge(v, index.get(w), Math::min);
                    }
                    continue;
                }
                // All edges of v are done: back out to its parent and pass v's low up, as a
                // recursive call would on return.
                path.pop();
                if (!path.isEmpty()) {
                    low.merge(path.peek(), low.get(v), Math::min);
                }
                // v is the root of its set: everything above it on the stack, and v itself, form
                // one strongly connected component.
                if (low.get(v).equals(index.get(v))) {
                    List<Component> cycle = new ArrayList<>();
                    Component w;
                    do {
                        w = stack.pop();
                        onStack.remove(w);
                        cycle.add(w);
                    } while (!w.equals(v));
                    // out() drops a component's own element, so a single component can never form
                    // a cycle and sets of size one are skipped.
                    if (cycle.size() > 1) {
                        ArchitecturalSmell smell = graph.addSmell(getName(), label);
                        cycle.forEach(c -> smell.addAffected(c, ArchitecturalSmell.MEMBER));
                    }
                }
            }
        }
    }
}
