/*
 * Enumerates just the VCS's current version, swapped for the project's own Version when the
 * project already holds that id, so the list has one element.
 */
package com.meltenia.data.ves;

import com.meltenia.data.conf.VersionEnumConfiguration;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.data.vcs.IVersionControlSystem;

import java.util.List;

public class LastVersionEnumerationStrategy implements IVersionEnumerationStrategy {

    @Override
    public String getName() {
        return "LastVersion";
    }

    @Override
    public List<Version> enumerate(Project project, IVersionControlSystem vcs, VersionEnumConfiguration configuration) {
        // An index of 0 on the current version is replaced by the next free index.
        return ProjectVersions.of(project, List.of(vcs.getCurrentVersion()));
    }
}
