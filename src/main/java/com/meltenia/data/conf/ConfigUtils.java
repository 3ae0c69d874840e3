/*
 * Helpers for turning a configuration into maps, printing them and applying key=value overrides.
 * merge converts the configuration to a tree with the shared YAML mapper, edits that tree by
 * dotted keys and maps it back, so unknown keys or ill-typed values are rejected with
 * IllegalArgumentException.
 */
package com.meltenia.data.conf;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ConfigUtils {

    /**
     * Splits a comma-separated value into trimmed entries; null or blank gives an empty list.
     */
    public static List<String> decodeString(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        // Empty entries between commas stay as empty strings, while trailing ones are dropped by
        // split: "a, ,b," gives [a, "", b].
        return Arrays.stream(value.split(",")).map(String::trim).toList();
    }

    public static Map<String, Object> toMap(AnalysisConfiguration configuration) {
        // The conversion goes through the mapper's tree model, giving a nested map for each
        // section.
        return AnalysisConfiguration.YAML.convertValue(configuration, new TypeReference<>() { });
    }

    @SuppressWarnings("unchecked")
    public static void printMap(Map<String, Object> map, PrintWriter pw) {
        map.forEach((key, value) -> {
            // Only one level of nesting is expanded; values inside a section print through their
            // toString.
            if (value instanceof Map<?, ?> section) {
                pw.println(key);
                ((Map<String, Object>) section).forEach((k, v) -> pw.printf("\t.%s = %s%n", k, v));
            } else {
                pw.printf("%s = %s%n", key, value);
            }
        });
        pw.flush();
    }

    /**
     * A copy of the configuration with each {@code section.key=value} pair applied. A value of a
     * list key is split on ','. Blank entries are skipped.
     */
    public static AnalysisConfiguration merge(AnalysisConfiguration configuration, String[] keyValues) {
        ObjectNode root = AnalysisConfiguration.YAML.valueToTree(configuration);
        for (String keyValue : keyValues) {
            if (keyValue == null || keyValue.isBlank()) {
                continue;
            }
            int eq = keyValue.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("Not a key=value pair: " + keyValue);
            }
            String key = keyValue.substring(0, eq).trim();
            String value = keyValue.substring(eq + 1).trim();
            // The last dot splits the key: "parser.parseFunctions" sets field parseFunctions of
            // section parser, and a key with no dot targets a top-level field such as failOnError;
            // "a.b.c" looks for a root field named "a.b", which is absent.
            int dot = key.lastIndexOf('.');
            JsonNode parent = dot < 0 ? root : root.get(key.substring(0, dot));
            String field = key.substring(dot + 1);
            // Keys must already exist in the tree; fields holding null are present too, since the
            // shared mapper serialises nulls.
            if (!(parent instanceof ObjectNode node) || !node.has(field)) {
                throw new IllegalArgumentException("Unknown configuration key: " + key);
            }
            // Example: detectors.smellDetectors=CD,HL replaces the whole list with [CD, HL] rather
            // than appending.
            if (node.get(field).isArray()) {
                ArrayNode array = node.putArray(field);
                decodeString(value).forEach(array::add);
            } else {
                // Scalars are stored as text and coerced to the field's type by treeToValue, such
                // as "true" for a boolean or "30" for an int.
                node.put(field, value);
            }
        }
        try {
            return AnalysisConfiguration.YAML.treeToValue(root, AnalysisConfiguration.class);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid configuration value: " + e.getMessage(), e);
        }
    }
}
