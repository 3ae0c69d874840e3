package com.meltenia.parser.java;

import com.meltenia.data.conf.ParserConfiguration;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.parser.ISourceCodeParser;

import java.nio.file.Path;
import java.util.List;

public class JavaSourceCodeParser implements ISourceCodeParser {

    public JavaSourceCodeParser(ParserConfiguration configuration) {
    }

    @Override
    public DependencyGraph parse(List<Path> locations, List<Path> files) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
