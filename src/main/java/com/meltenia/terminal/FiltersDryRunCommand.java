/*
 * Shows which directories a YAML filter file would select in one or more project locations, and
 * how many files each holds, without running an analysis. The filter file becomes a multi-range
 * scanner, which is printed first. Each comma-separated input directory is scanned, the matched
 * directories are sorted, and a depth-first walker lists the files in each, optionally filtered by
 * language extension. A running total across all locations is printed at the end.
 */
package com.meltenia.terminal;

import com.meltenia.data.paths.MultiRangeSourcePathScanner;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.utils.io.DFSFileWalker;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "filters-dry-run",
        aliases = "dry-run",
        description = "Dry run of a filter file's source code directories discovery.",
        sortOptions = false,
        synopsisHeading = "",
        requiredOptionMarker = '*',
        separator = " ",
        customSynopsis = "Usage:   meltenia dry-run -i <project-input-dirs> -f <filters-file> -l <language> \n")
public class FiltersDryRunCommand implements Callable<Integer> {

    @Option(names = {"-i", "--inputDirs"},
            required = true,
            description = "The project location on the file system. Use ',' to indicate multiple locations. This is not intended to indicate source directories, use -f for that.")
    public String homeDirs;

    @Option(names = {"-f", "--filtersFile"},
            required = true,
            description = "The file containing the filters for source code folders and how to scan them.")
    public String sourceCodePathFilterFile = null;

    @Option(names = {"-e", "--inclEmptyDirs"},
            description = "Whether to print directories with no files.")
    public boolean includeEmptyDirs = false;

    /**
     * With no language, every listed file counts; with one, only files whose extension is in that
     * language's source extension set count.
     */
    @Option(names = {"-l", "--programmingLanguage"},
            description = "Count files for the given language only.")
    public ProgrammingLanguage language = null;

    @Override
    public Integer call() throws Exception {
        MultiRangeSourcePathScanner scanner = MultiRangeSourcePathScanner.fromYAMLFile(Paths.get(sourceCodePathFilterFile));
        DFSFileWalker w = new DFSFileWalker(false);

        System.out.println(scanner);

        // An empty set stands for no language filter, and it is checked below to decide whether
        // the extension test runs at all.
        var extensions = language != null
                ? language.getSourceFileExtensionsProvider().getSourceCodeFileExtensions()
                : Set.<String>of();

        // Atomic so the lambda below can add to it, since a captured local long could not be
        // updated.
        AtomicLong totalNumberOfFiles = new AtomicLong(0);

        Arrays.stream(homeDirs.split(","))
                .map(Paths::get)
                .forEach(p -> {
                    // Each location gets its own brace-delimited block, and paths inside it are
                    // printed relative to that location: for /home/proj with a match at
                    // /home/proj/src/util, the line shows src/util.
                    System.out.printf("Project source dir: %s -> {%n", p.toAbsolutePath());
                    scanner.scan(p).stream().sorted().forEach(pp -> {

                        long fileCount;
                        if (extensions.isEmpty()) {
                            fileCount = w.listFiles(pp).size();
                        } else {
                            fileCount = w.listFiles(pp).stream()
                                    .filter(f -> {
                                        // The extension is the text after the last dot, compared
                                        // without the dot: Main.java gives java. A name with no
                                        // dot (i is -1), or whose only dot is first as in
                                        // .gitignore (i is 0), never matches.
                                        int i = f.getFileName().toString().lastIndexOf('.');
                                        if (i > 0) {
                                            return extensions.contains(f.getFileName().toString().substring(i + 1));
                                        }
                                        return false;
                                    }).count();
                        }

                        // Empty directories still add zero to the total, but they are printed only
                        // when -e is set.
                        totalNumberOfFiles.addAndGet(fileCount);
                        if (fileCount > 0 || includeEmptyDirs) {
                            System.out.printf("\t%s (%d files)%n", p.toAbsolutePath().relativize(pp), fileCount);
                        }
                    });
                    System.out.println("}");
                });
        System.out.println("Total number of (source) files: " + totalNumberOfFiles);

        return 0;
    }
}
