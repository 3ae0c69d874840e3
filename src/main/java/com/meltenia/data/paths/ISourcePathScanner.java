package com.meltenia.data.paths;

import com.meltenia.utils.io.IFileWalker;

import java.nio.file.Path;
import java.util.Set;

public interface ISourcePathScanner {

    /** The source folders of a project location. */
    Set<Path> scan(Path location);

    /**
     * The walker that lists the directories a scan considers.
     */
    IFileWalker getFileWalker();
}
