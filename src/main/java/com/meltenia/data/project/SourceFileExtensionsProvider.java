package com.meltenia.data.project;

import java.util.Set;

/**
 * ProgrammingLanguage supplies one per language as a lambda.
 */
public interface SourceFileExtensionsProvider {

    /**
     * The extensions of the source files of a language, without the dot.
     */
    Set<String> getSourceCodeFileExtensions();
}
