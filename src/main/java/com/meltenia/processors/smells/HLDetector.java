package com.meltenia.processors.smells;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.smells.ArchitecturalSmell;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Hub-like dependency: fan-in and fan-out both above the larger of 2 and their median over the
 * components of that type, and |in - out| <= (in + out) / 4. Run on units and on containers.
 */
public class HLDetector implements IGraphProcessor {

    @Override
    public String getName() {
        return "HL";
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
        List<Set<Component>> ins = components.stream().map(Neighbours::in).toList();
        List<Set<Component>> outs = components.stream().map(Neighbours::out).toList();
        double minIn = Math.max(2, median(ins, Set::size));
        double minOut = Math.max(2, median(outs, Set::size));
        for (int i = 0; i < components.size(); i++) {
            int in = ins.get(i).size();
            int out = outs.get(i).size();
            if (in > minIn && out > minOut && 4 * Math.abs(in - out) <= in + out) {
                ArchitecturalSmell smell = graph.addSmell(getName(), label);
                smell.addAffected(components.get(i), ArchitecturalSmell.CENTRE);
                ins.get(i).forEach(c -> smell.addAffected(c, ArchitecturalSmell.IN));
                outs.get(i).forEach(c -> smell.addAffected(c, ArchitecturalSmell.OUT));
            }
        }
    }

    private static <T> double median(List<T> items, Function<T, Integer> measure) {
        int[] values = items.stream().mapToInt(measure::apply).sorted().toArray();
        if (values.length == 0) {
            return 0;
        }
        int mid = values.length / 2;
        return values.length % 2 == 1 ? values[mid] : (values[mid - 1] + values[mid]) / 2.0;
    }
}
