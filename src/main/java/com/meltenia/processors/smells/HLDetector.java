/*
 * Flags hub-like components of one type: those with many same-type dependants and dependencies in
 * balance. The neighbour sets are computed once, their medians set the thresholds, and each hub
 * becomes a smell with itself as centre and its in and out neighbours marked.
 */
package com.meltenia.processors.smells;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.smells.ArchitecturalSmell;

import java.util.List;
import java.util.Set;

/**
 * Hub-like dependency: fan-in and fan-out both above the larger of 2 and their median over the
 * components of that type, and |in - out| <= (in + out) / 4.
 */
public class HLDetector extends SmellDetector {

    @Override
    void detect(DependencyGraph graph, String label, List<Component> components) {
        // Lists aligned with components, so index i ties the sizes and sets back to the same
        // component.
        List<Set<Component>> ins = components.stream().map(SmellDetector::in).toList();
        List<Set<Component>> outs = components.stream().map(SmellDetector::out).toList();
        // The floor of 2 keeps sparse graphs from flagging components with only a few neighbours;
        // both thresholds are strict.
        double minIn = Math.max(2, median(ins));
        double minOut = Math.max(2, median(outs));
        for (int i = 0; i < components.size(); i++) {
            int in = ins.get(i).size();
            int out = outs.get(i).size();
            // The balance test avoids division: in 6 and out 4 give 4·2 = 8 ≤ 10, a hub; in 9 and
            // out 3 give 24 > 12, not a hub.
            if (in > minIn && out > minOut && 4 * Math.abs(in - out) <= in + out) {
                ArchitecturalSmell smell = graph.addSmell(getName(), label);
                smell.addAffected(components.get(i), ArchitecturalSmell.CENTRE);
                ins.get(i).forEach(c -> smell.addAffected(c, ArchitecturalSmell.IN));
                outs.get(i).forEach(c -> smell.addAffected(c, ArchitecturalSmell.OUT));
            }
        }
    }

    private static double median(List<Set<Component>> neighbours) {
        int[] sizes = neighbours.stream().mapToInt(Set::size).sorted().toArray();
        // Mean of the two middle sizes, which coincide for odd length: sizes 1, 2, 5, 7 give
        // (2+5)/2 = 3.5; an empty list gives 0.
        return sizes.length == 0 ? 0 : (sizes[(sizes.length - 1) / 2] + sizes[sizes.length / 2]) / 2.0;
    }
}
