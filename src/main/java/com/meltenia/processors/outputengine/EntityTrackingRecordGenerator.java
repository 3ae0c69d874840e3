/*
 * Flattens the project's temporal graph into rows, one per instant edge from an entity vertex to a
 * version vertex. Each row combines properties of the entity, of the version vertex and of the
 * instant itself. Rows are ordered by entity id, then by version index, so each entity's history
 * is contiguous.
 */
package com.meltenia.processors.outputengine;

import static com.meltenia.data.graphs.temporal.TemporalGraph.*;

import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/** A row per instant, by entity then version; affected holds a smell's component names or a component's name. */
public class EntityTrackingRecordGenerator implements OutputGenerator<List<Map<String, Object>>> {

    @Override
    public List<Map<String, Object>> generate(Project project, Version version) {
        // With no temporal graph the result is null, so nothing is written. Entity ids are cast to
        // Long, so vertices must carry Long ids for the sort.
        return project.getTemporalGraph() == null ? null : project.getTemporalGraph().getGraph().traversal().E().hasLabel(HAS_INSTANT)
                .toStream().sorted(Comparator.comparingLong((Edge e) -> (Long) e.outVertex().id()).thenComparingLong(e -> index(e)))
                .map(EntityTrackingRecordGenerator::row).toList();
    }

    private static Map<String, Object> row(Edge instant) {
        Vertex entity = instant.outVertex();
        // Whether the entity is a smell decides which property gives the kind and what the
        // affected column holds.
        boolean smell = entity.label().equals(SMELL);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("entityId", entity.id());
        row.put("entityType", entity.label());
        row.put("kind", entity.value(smell ? SMELL_TYPE : COMPONENT_TYPE));
        // Absent properties become null values rather than missing keys, so every row has the same
        // columns for the CSV header.
        row.put(AFFECTED_TYPE, entity.property(AFFECTED_TYPE).orElse(null));
        row.put(VERSION_INDEX, index(instant));
        row.put(VERSION_ID, instant.inVertex().property(VERSION_ID).orElse(null));
        row.put(VERSION_DATE, instant.inVertex().property(VERSION_DATE).orElse(null));
        row.put(SIZE, instant.property(SIZE).orElse(null));
        // The column named by AFFECTED holds the instant's affected value for a smell, and the
        // instant's name for a component.
        row.put(AFFECTED, instant.property(smell ? AFFECTED : NAME).orElse(null));
        return row;
    }
}
