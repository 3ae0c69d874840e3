package com.meltenia.data.paths;

import java.nio.file.Path;
import java.util.List;

/**
 * Gives each source file the folders where its auxiliary files (such as C headers) are searched.
 */
public interface IAuxiliaryPathsProvider {

    /** Makes the folders absolute against the project location. */
    void resolveToAbsolutePaths(Path location);

    /**
     * Folder paths for a file as strings, meant to be called after resolveToAbsolutePaths.
     */
    List<String> getAuxiliaryPathsForAsStrings(Path file);
}
