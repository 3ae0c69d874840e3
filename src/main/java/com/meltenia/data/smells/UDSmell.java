/*
 * Reads the centre and bad-dependency containers. The centre is the first container in the centre
 * role, or null if there is none.
 */
package com.meltenia.data.smells;

import com.meltenia.data.graphs.depend.Container;

import java.util.Set;

public class UDSmell extends ArchitecturalSmell {

    public Container getCentre() {
        return getAffected(CENTRE).stream().findFirst().map(Container.class::cast).orElse(null);
    }

    public Set<Container> getBadDependencies() {
        return getAffected(BAD_DEP);
    }
}
