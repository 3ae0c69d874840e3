package com.meltenia.parser.cpp;

import com.meltenia.data.conf.ParserConfiguration;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.parser.ISourceCodeParser;

import java.nio.file.Path;
import java.util.List;

public class CCppSourceCodeParser implements ISourceCodeParser {

    public CCppSourceCodeParser(ParserConfiguration configuration) {
    }

    @Override
    public DependencyGraph parse(List<Path> locations, List<Path> files) {
        throw new UnsupportedOperationException("not implemented yet");
    }
}
