package com.meltenia.data.conf;

import com.meltenia.data.project.ProgrammingLanguage;

import lombok.Data;

/**
 * Parser settings passed to the parsers module, plus the source path filters.
 */
@Data
public class ParserConfiguration {
    private ProgrammingLanguage programmingLanguage = null;
    private boolean followFileTreeLinks = false;
    /** The text of a filter file (see MultiRangeSourcePathScanner); null scans every folder. */
    private String sourcePathScannerYAML = null;
    /** The text of an include-resolution file (see IncludeResolutionPathProvider). */
    private String auxiliaryPathsYAML = null;
    private boolean allowComponentsOutOfScope = false;
    private String componentsOutOfScopeFileDescriptor = null;
    private boolean parseFunctions = false;
    private boolean parseNestedUnits = false;
}
