/*
 * Holds the analysis settings as one section object per concern, each field defaulting to a fresh
 * section. When YAML is read, sections absent from the text keep those defaults. The shared mapper
 * reads enum values case-insensitively and is also used directly by ConfigUtils.
 */
package com.meltenia.data.conf;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import lombok.Data;

/**
 * The settings of an analysis, in sections; stored and exchanged as YAML.
 */
@Data
public class AnalysisConfiguration {

    static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory())
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS);

    private boolean failOnError = false;
    private VersionEnumConfiguration versionEnum = new VersionEnumConfiguration();
    private ParserConfiguration parser = new ParserConfiguration();
    private DetectorsConfiguration detectors = new DetectorsConfiguration();
    private TrackerConfiguration tracker = new TrackerConfiguration();
    private OutputConfiguration output = new OutputConfiguration();

    public static AnalysisConfiguration fromYAML(String yaml) throws JsonProcessingException {
        return YAML.readValue(yaml, AnalysisConfiguration.class);
    }

    public static String toYAML(AnalysisConfiguration configuration, boolean withNulls) throws JsonProcessingException {
        // Copying leaves the shared mapper's inclusion setting unchanged for every other caller.
        ObjectMapper mapper = YAML.copy();
        if (!withNulls) {
            // Without nulls, unset fields such as an absent output directory are left out of the
            // text.
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        }
        return mapper.writeValueAsString(configuration);
    }
}
