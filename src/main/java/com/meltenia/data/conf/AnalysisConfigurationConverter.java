/*
 * Persists an analysis configuration as a YAML text column and rebuilds it on load.
 */
package com.meltenia.data.conf;

import com.fasterxml.jackson.core.JsonProcessingException;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores a project's configuration as its YAML text.
 */
@Converter
public class AnalysisConfigurationConverter implements AttributeConverter<AnalysisConfiguration, String> {

    @Override
    public String convertToDatabaseColumn(AnalysisConfiguration configuration) {
        try {
            // Stored text omits null fields; a null configuration stores a null column.
            return configuration == null ? null : AnalysisConfiguration.toYAML(configuration, false);
        } catch (JsonProcessingException e) {
            // Jackson failures are rethrown unchecked because the converter methods declare no
            // checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public AnalysisConfiguration convertToEntityAttribute(String yaml) {
        try {
            // A null column loads as a default configuration rather than as null.
            return yaml == null ? new AnalysisConfiguration() : AnalysisConfiguration.fromYAML(yaml);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
