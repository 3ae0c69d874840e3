/*
 * Ties each language to its source file extensions. C and CPP share c and h, so a .h file belongs
 * to both.
 */
package com.meltenia.data.project;

import java.util.Set;

public enum ProgrammingLanguage {
    JAVA(Set.of("java")),
    C(Set.of("c", "h")),
    CPP(Set.of("c", "cc", "cpp", "cxx", "h", "hh", "hpp", "hxx")),
    PYTHON(Set.of("py"));

    private final Set<String> extensions;

    ProgrammingLanguage(Set<String> extensions) {
        this.extensions = extensions;
    }

    public SourceFileExtensionsProvider getSourceFileExtensionsProvider() {
        return () -> extensions;
    }
}
