package com.meltenia.data.paths;

import com.meltenia.utils.io.DFSFileWalker;
import com.meltenia.utils.io.IFileWalker;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.LocalDate;

import lombok.Getter;

/**
 * The source folders of the versions dated from startDate to endDate: the directories whose path,
 * written "./" followed by the path relative to the location, matches an include pattern and no
 * exclude pattern. Without patterns every directory is a source folder.
 */
@Getter
public class RangeSourcePathScanner implements ISourcePathScanner {

    private final String startDate;
    private final String endDate;
    private final String[] include;
    private final String[] exclude;
    @JsonIgnore
    private final IFileWalker fileWalker = new DFSFileWalker(false);

    public RangeSourcePathScanner() {
        // Spans years 1 to 9999; a null include keeps every directory.
        this("1-1-1", "9999-1-1", (String[]) null, new String[0]);
    }

    public RangeSourcePathScanner(String startDate, String endDate, AnyPathMatcher include, AnyPathMatcher exclude) {
        // Only the patterns are kept; matchers are rebuilt on each scan.
        this(startDate, endDate, include.getPatterns(), exclude.getPatterns());
    }

    /**
     * Used by Jackson; a YAML file without include gives null, which means no filtering.
     */
    @JsonCreator
    RangeSourcePathScanner(@JsonProperty("startDate") String startDate, @JsonProperty("endDate") String endDate,
                           @JsonProperty("include") String[] include, @JsonProperty("exclude") String[] exclude) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.include = include;
        this.exclude = exclude;
    }

    /** Whether a version of that date falls in this range. */
    public boolean covers(String date) {
        // Longer dates are cut to ten characters, so "2021-03-04T10:00" is read as 2021-03-04.
        // Both ends of the range are inclusive.
        LocalDate d = LocalDate.parse(date.length() > 10 ? date.substring(0, 10) : date);
        return !d.isBefore(LocalDate.parse(startDate)) && !d.isAfter(LocalDate.parse(endDate));
    }

    @Override
    public Set<Path> scan(Path location) {
        Path root = location.toAbsolutePath().normalize();
        AnyPathMatcher includeMatcher = new AnyPathMatcher(include == null ? new String[0] : include);
        AnyPathMatcher excludeMatcher = new AnyPathMatcher(exclude);
        // A TreeSet, so the folders come back sorted.
        Set<Path> folders = new TreeSet<>();
        for (Path dir : fileWalker.findAllDirectories(root)) {
            // Patterns are matched against paths like "./src/main"; the root itself becomes ".".
            Path relative = Paths.get(".").resolve(root.relativize(dir));
            // && binds tighter than ||, so with a null include the excludes are not applied
            // either.
            if (include == null || includeMatcher.matches(relative) && !excludeMatcher.matches(relative)) {
                folders.add(dir);
            }
        }
        return folders;
    }
}
