package com.meltenia.data.conf;

import lombok.Data;

/**
 * Where and what the analysis writes; passed to the output module.
 */
@Data
public class OutputConfiguration {
    private String outputDirPath = null;
    private boolean writeDependencyGraph = true;
    /** Formatted with the version's index, id and date. */
    private String dependencyGraphFileNameFormat = "dependency-graph-%d_%s_%s.graphml";
    private boolean writeSmellCharacteristics = true;
}
