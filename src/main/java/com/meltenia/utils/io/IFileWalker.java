package com.meltenia.utils.io;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

public interface IFileWalker {

    /** The regular files directly in the directory. */
    List<Path> listFiles(Path dir);

    /**
     * The direct regular files whose extension, without the dot, is in the set.
     */
    List<Path> listFiles(Path dir, Set<String> extensions);

    /**
     * Regular files at any depth under each root, grouped in root order.
     */
    List<Path> findAllFiles(Path... roots);

    /** The directories under the root, the root included. */
    List<Path> findAllDirectories(Path root);
}
