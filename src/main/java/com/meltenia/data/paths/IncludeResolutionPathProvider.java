/*
 * Maps globs to include folders, filled by addMatcher or from YAML through the mapper of
 * MultiRangeSourcePathScanner. Until resolveToAbsolutePaths runs, the location is the empty path,
 * so folders come back as written. A lookup gathers the folders of every glob that matches the
 * file's absolute path.
 */
package com.meltenia.data.paths;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * The include folders of C/C++ files, by glob: a file whose absolute path matches a glob gets the
 * folders listed for it, relative to the project location. Read from and written to a YAML file.
 */
@Getter
public class IncludeResolutionPathProvider implements IAuxiliaryPathsProvider {

    /**
     * Insertion-ordered, so folders come out in the order of their globs.
     */
    private final Map<String, List<String>> matchers = new LinkedHashMap<>();
    @JsonIgnore
    private Path location = Path.of("");

    public void addMatcher(String glob, String... includeDirs) {
        // Repeating a glob appends to its existing list.
        matchers.computeIfAbsent(glob, g -> new ArrayList<>()).addAll(List.of(includeDirs));
    }

    public static IncludeResolutionPathProvider fromYaml(Path file) throws IOException {
        return fromYaml(Files.readString(file));
    }

    public static IncludeResolutionPathProvider fromYaml(String yaml) throws JsonProcessingException {
        return MultiRangeSourcePathScanner.YAML.readValue(yaml, IncludeResolutionPathProvider.class);
    }

    public void save(Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            save(out);
        }
    }

    public void save(OutputStream out) throws IOException {
        MultiRangeSourcePathScanner.YAML.writeValue(out, this);
    }

    @Override
    public void resolveToAbsolutePaths(Path location) {
        this.location = location.toAbsolutePath().normalize();
    }

    @Override
    public List<String> getAuxiliaryPathsForAsStrings(Path file) {
        Path absolute = file.toAbsolutePath().normalize();
        return matchers.entrySet().stream().filter(e -> new AnyPathMatcher(e.getKey()).matches(absolute))
                .flatMap(e -> e.getValue().stream()).map(d -> location.resolve(d).normalize().toString())
                .distinct().toList();
    }
}
