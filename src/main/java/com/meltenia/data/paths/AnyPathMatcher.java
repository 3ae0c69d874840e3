/*
 * Matches a path when any of its globs, compiled once for the default file system, matches it;
 * with no patterns nothing matches, and the raw patterns stay readable.
 */
package com.meltenia.data.paths;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;

public class AnyPathMatcher {

    @Getter
    private final String[] patterns;
    private final List<PathMatcher> matchers;

    public AnyPathMatcher(String... patterns) {
        this.patterns = patterns;
        this.matchers = Arrays.stream(patterns).map(p -> FileSystems.getDefault().getPathMatcher("glob:" + p)).toList();
    }

    public boolean matches(Path path) {
        return matchers.stream().anyMatch(m -> m.matches(path));
    }
}
