/*
 * Strategies that choose which versions of a project to analyse; the default getType files each
 * one as a version enumerator, so implementations supply only getName and enumerate.
 */
package com.meltenia.data.ves;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.conf.VersionEnumConfiguration;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.data.vcs.IVersionControlSystem;

import java.util.List;

public interface IVersionEnumerationStrategy extends MelteniaStrategyAlgorithm {

    List<Version> enumerate(Project project, IVersionControlSystem vcs, VersionEnumConfiguration configuration);

    @Override
    default Type getType() {
        return Type.VERSION_ENUMERATOR;
    }
}
