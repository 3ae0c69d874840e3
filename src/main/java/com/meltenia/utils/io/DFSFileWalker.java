/*
 * Lists files and directories through one helper around Files.walk that bounds the depth, filters
 * the paths and sorts them. Depth 1 gives a directory's direct entries, unbounded depth the whole
 * tree.
 */
package com.meltenia.utils.io;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Walks a file tree depth first, following symbolic links only when asked to.
 */
public class DFSFileWalker implements IFileWalker {

    private final FileVisitOption[] options;

    public DFSFileWalker(boolean followLinks) {
        // Without FOLLOW_LINKS, symbolic links are reported but not entered.
        this.options = followLinks ? new FileVisitOption[]{FileVisitOption.FOLLOW_LINKS} : new FileVisitOption[0];
    }

    @Override
    public List<Path> listFiles(Path dir) {
        // Depth 1 visits the directory and its direct entries; the regular-file filter drops the
        // directory itself.
        return walk(dir, 1, Files::isRegularFile);
    }

    @Override
    public List<Path> listFiles(Path dir, Set<String> extensions) {
        // Extensions are compared without the dot, as extension returns them.
        return walk(dir, 1, p -> Files.isRegularFile(p) && extensions.contains(extension(p)));
    }

    @Override
    public List<Path> findAllFiles(Path... roots) {
        // Each root's files are sorted on their own, and the roots keep their given order.
        return Arrays.stream(roots).flatMap(r -> walk(r, Integer.MAX_VALUE, Files::isRegularFile).stream()).toList();
    }

    @Override
    public List<Path> findAllDirectories(Path root) {
        // The root passes the directory filter, so it is included.
        return walk(root, Integer.MAX_VALUE, Files::isDirectory);
    }

    private static String extension(Path p) {
        String name = p.getFileName().toString();
        int i = name.lastIndexOf('.');
        // Text after the last dot: a.tar.gz gives gz, while README and .gitignore give none, since
        // a leading dot does not count.
        return i > 0 ? name.substring(i + 1) : "";
    }

    private List<Path> walk(Path root, int depth, Predicate<Path> filter) {
        // A missing root or a plain file yields an empty list rather than an error.
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        // The stream is closed on exit; an IOException from opening the walk is rethrown
        // unchecked.
        try (Stream<Path> s = Files.walk(root, depth, options)) {
            return s.filter(filter).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
