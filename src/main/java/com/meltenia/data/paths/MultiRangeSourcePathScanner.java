/*
 * Delegates to the first range, in an ordered array of date ranges, that covers a date, so where
 * ranges overlap the earlier one wins, and no covering range yields no folders. The YAML filter
 * file holds a single ranges property, and its static mapper is shared with
 * IncludeResolutionPathProvider.
 */
package com.meltenia.data.paths;

import com.meltenia.utils.io.IFileWalker;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;

import org.joda.time.LocalDate;

import lombok.Getter;

/**
 * Source folder filters that change over a project's history: each range covers the versions
 * dated within it. Read from and written to a YAML filter file.
 */
public class MultiRangeSourcePathScanner implements ISourcePathScanner {

    static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());

    @Getter
    private final RangeSourcePathScanner[] ranges;

    @JsonCreator
    public MultiRangeSourcePathScanner(@JsonProperty("ranges") RangeSourcePathScanner[] ranges) {
        this.ranges = ranges;
    }

    public static MultiRangeSourcePathScanner fromYAMLFile(Path file) throws IOException {
        return fromYAML(Files.readString(file));
    }

    public static MultiRangeSourcePathScanner fromYAML(String yaml) throws JsonProcessingException {
        return YAML.readValue(yaml, MultiRangeSourcePathScanner.class);
    }

    /** The scanner of the range covering a version of that date; none gives no folders. */
    public ISourcePathScanner forDate(String date) {
        // The fallback is a scanner with no ranges, so its scan returns an empty set and its
        // walker is a default range's.
        return Arrays.stream(ranges).filter(r -> r.covers(date)).findFirst().map(ISourcePathScanner.class::cast)
                .orElse(new MultiRangeSourcePathScanner(new RangeSourcePathScanner[0]));
    }

    @Override
    public Set<Path> scan(Path location) {
        // Uses the current date in the default time zone, written yyyy-MM-dd, so the result
        // depends on the day it runs.
        String today = LocalDate.now().toString();
        return Arrays.stream(ranges).filter(r -> r.covers(today)).findFirst()
                .map(r -> r.scan(location)).orElse(Set.of());
    }

    @Override
    @JsonIgnore
    public IFileWalker getFileWalker() {
        // With no ranges, a default range's walker is used rather than indexing an empty array.
        return ranges.length > 0 ? ranges[0].getFileWalker() : new RangeSourcePathScanner().getFileWalker();
    }

    public void save(Path file) throws IOException {
        Files.writeString(file, toString());
    }

    @Override
    public String toString() {
        try {
            // Serialization failures surface as UncheckedIOException, so toString need not declare
            // them; save writes this same text.
            return YAML.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
