/*
 * Reads the components in the centre, in and out roles. The centre is the first centre-role
 * component, or null if there is none.
 */
package com.meltenia.data.smells;

import com.meltenia.data.graphs.depend.Component;

import java.util.Set;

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
