/*
 * Offers every directory under the project location as an include folder, whatever the file. The
 * list is empty until resolveToAbsolutePaths walks the location.
 */
package com.meltenia.data.paths;

import com.meltenia.utils.io.IFileWalker;

import java.nio.file.Path;
import java.util.List;

/**
 * Searches every folder of the project location for the includes of any file.
 */
public class NaiveIncludeResolution implements IAuxiliaryPathsProvider {

    private final IFileWalker fileWalker;
    private List<String> directories = List.of();

    public NaiveIncludeResolution(IFileWalker fileWalker) {
        this.fileWalker = fileWalker;
    }

    @Override
    public void resolveToAbsolutePaths(Path location) {
        // Walks the location on each call and replaces the list; every later lookup returns this
        // same list.
        directories = fileWalker.findAllDirectories(location.toAbsolutePath().normalize()).stream()
                .map(Path::toString).toList();
    }

    @Override
    public List<String> getAuxiliaryPathsForAsStrings(Path file) {
        return directories;
    }
}
