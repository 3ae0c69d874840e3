/*
 * Turns each architectural smell of the version's dependency graph into one row. A LinkedHashMap
 * keeps the column order fixed, and that order becomes the CSV header.
 */
package com.meltenia.processors.outputengine;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A row per smell of the version: its kind, its characteristics and the components it affects.
 */
public class SmellCharacteristicsGenerator implements OutputGenerator<List<Map<String, Object>>> {

    @Override
    public List<Map<String, Object>> generate(Project project, Version version) {
        // This needs a version, so it belongs with per-version outputs; the project-level call
        // passes null.
        return version.getDependencyGraph().getArchSmells().stream().map(s -> {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("project", project.getName());
            row.put("versionIndex", version.getVersionIndex());
            row.put("versionId", version.getVersionId());
            row.put("versionDate", version.getVersionDate());
            row.put("smellType", s.getType());
            row.put("affectedType", s.getAffectedType());
            row.put("Size", s.getProperty("Size"));
            // Names are sorted before joining with ";", for example "a.B;c.D", so the cell does
            // not depend on the collection's order.
            row.put("affectedComponents", s.getAffectedComponents().stream().map(Component::getName)
                    .sorted().collect(Collectors.joining(";")));
            return row;
        }).toList();
    }
}
