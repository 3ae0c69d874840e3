package com.meltenia.processors.smells;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.smells.ArchitecturalSmell;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * Cyclic dependency: each strongly connected set of two or more units, or of two or more containers
 * (iterative Tarjan).
 */
public class CDDetector implements IGraphProcessor {

    @Override
    public String getName() {
        return "CD";
    }

    @Override
    public Type getType() {
        return Type.SMELL_DETECTOR;
    }

    @Override
    public void process(DependencyGraph graph) {
        process(graph, DependencyGraph.UNIT);
        process(graph, DependencyGraph.CONTAINER);
    }

    private void process(DependencyGraph graph, String label) {
        List<Component> components = Neighbours.components(graph, label);
        int n = components.size();
        Map<Vertex, Integer> ids = new HashMap<>();
        for (int i = 0; i < n; i++) {
            ids.put(components.get(i).getElement(), i);
        }
        int[][] adjacent = components.stream()
                .map(c -> Neighbours.out(c).stream().mapToInt(d -> ids.get(d.getElement())).toArray())
                .toArray(int[][]::new);
        int[] index = new int[n];
        int[] low = new int[n];
        boolean[] onStack = new boolean[n];
        Arrays.fill(index, -1);
        Deque<Integer> stack = new ArrayDeque<>();
        int counter = 0;
        for (int start = 0; start < n; start++) {
            if (index[start] >= 0) {
                continue;
            }
            Deque<int[]> work = new ArrayDeque<>();
            work.push(new int[]{start, 0});
            index[start] = low[start] = counter++;
            stack.push(start);
            onStack[start] = true;
            while (!work.isEmpty()) {
                int[] frame = work.peek();
                int v = frame[0];
                if (frame[1] < adjacent[v].length) {
                    int w = adjacent[v][frame[1]++];
                    if (index[w] < 0) {
                        index[w] = low[w] = counter++;
                        stack.push(w);
                        onStack[w] = true;
                        work.push(new int[]{w, 0});
                    } else if (onStack[w]) {
                        low[v] = Math.min(low[v], index[w]);
                    }
                    continue;
                }
                work.pop();
                if (!work.isEmpty()) {
                    low[work.peek()[0]] = Math.min(low[work.peek()[0]], low[v]);
                }
                if (low[v] == index[v] && stack.peek() != v) {
                    ArchitecturalSmell smell = graph.addSmell(getName(), label);
                    int w;
                    do {
                        w = stack.pop();
                        onStack[w] = false;
                        smell.addAffected(components.get(w), ArchitecturalSmell.MEMBER);
                    } while (w != v);
                } else if (low[v] == index[v]) {
                    onStack[stack.pop()] = false;
                }
            }
        }
    }
}
