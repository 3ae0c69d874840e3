package com.meltenia.data.smells;

import com.meltenia.data.graphs.depend.Component;

import java.util.Set;

/**
 * A hub: a centre with many dependencies in and out.
 */
public class HLSmell extends ArchitecturalSmell {

    public Component getCentre() {
        return getAffected(CENTRE).stream().findFirst().map(Component.class::cast).orElse(null);
    }

    public Set<Component> getInDependencies() {
        return getAffected(IN);
    }

    public Set<Component> getOutDependencies() {
        return getAffected(OUT);
    }
}
