package com.meltenia.data.ves;

import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/** The project's own Version for an id it holds, else a new one indexed after the greatest index so far. */
class ProjectVersions {

    private final Map<String, Version> held;
    private long greatestIndex;

    ProjectVersions(Project project) {
        held = project.getVersions().stream().collect(Collectors.toMap(Version::getVersionId, Function.identity(),
                (a, b) -> a));
        greatestIndex = project.getVersions().stream().mapToLong(Version::getVersionIndex).max().orElse(0);
    }

    /** An index of 0 or less means the next one. */
    Version get(String id, long index, String date) {
        return held.computeIfAbsent(id, key -> {
            greatestIndex = Math.max(greatestIndex, index > 0 ? index : greatestIndex + 1);
            return new Version(id, index > 0 ? index : greatestIndex, date);
        });
    }
}
