/*
 * Guice module that supplies the source-code parser for the configured language: Java gets its own
 * parser, C and C++ share the CDT-based one, and Python is handled by DocumentSymbolParser.
 */
package com.meltenia.inject;

import com.meltenia.data.conf.ParserConfiguration;
import com.meltenia.parser.ISourceCodeParser;
import com.meltenia.parser.cpp.CCppSourceCodeParser;
import com.meltenia.parser.java.JavaSourceCodeParser;
import com.meltenia.parser.ls.DocumentSymbolParser;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

public class ParsersModule extends AbstractModule {

    private final ParserConfiguration configuration;

    public ParsersModule(ParserConfiguration configuration) {
        this.configuration = configuration;
    }

    @Provides
    ISourceCodeParser parser() {
        // A switch expression over an enum without a default compiles only when every constant has
        // a case, so a new language must be added here.
        return switch (configuration.getProgrammingLanguage()) {
            case JAVA -> new JavaSourceCodeParser(configuration);
            case C, CPP -> new CCppSourceCodeParser(configuration);
            case PYTHON -> new DocumentSymbolParser(configuration);
        };
    }
}
