package com.meltenia.parser;

import com.meltenia.data.graphs.depend.DependencyGraph;

import java.nio.file.Path;
import java.util.List;

/**
 * One implementation per language, chosen by ParsersModule.
 */
public interface ISourceCodeParser {

    /**
     * The dependency graph of the files, which lie in the project locations; files of other
     * languages are ignored.
     */
    DependencyGraph parse(List<Path> locations, List<Path> files);
}
