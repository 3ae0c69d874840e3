/*
 * Measures how many include directives in a project's C/C++ sources can be resolved, without
 * running an analysis. Source directories come from an optional filter file, or otherwise from a
 * default scanner. Every C/C++ file under them is parsed with include paths from either a YAML
 * include file or a naive resolver built on the scanner's file walker. Resolved, unresolved and
 * total directive counts are accumulated per parent directory in concurrent maps, then printed as
 * a per-directory summary and overall totals.
 */
package com.meltenia.terminal;

import com.meltenia.data.paths.IAuxiliaryPathsProvider;
import com.meltenia.data.paths.ISourcePathScanner;
import com.meltenia.data.paths.IncludeResolutionPathProvider;
import com.meltenia.data.paths.MultiRangeSourcePathScanner;
import com.meltenia.data.paths.NaiveIncludeResolution;
import com.meltenia.data.paths.RangeSourcePathScanner;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.parser.cpp.CCppParsableFile;
import com.meltenia.utils.io.IFileWalker;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "includes-dry-run",
        description = "Dry run of an include directives resolution file to check how many include directives are resolved.",
        sortOptions = false,
        synopsisHeading = "",
        requiredOptionMarker = '*',
        separator = " ",
        customSynopsis = "Usage:   meltenia includes-dry-run -i <project-input-dirs> -f <filters-file> \n")
public class IncludeDryRunCommand implements Callable<Integer> {

    @Option(names = {"-i", "--inputDirs"},
            required = true,
            description = "The project location on the file system. Use ',' to indicate multiple locations. This is not intended to indicate source directories, use -f for that.")
    public String homeDirs;

    /**
     * When set, getIncludeResolutionProvider reads this YAML file again for every parsed file;
     * when absent, a NaiveIncludeResolution over the scanner's file walker is used.
     */
    @Option(names = {"-d", "--includesFile"},
            description = "The file containing the instructions on how to resolve include directives. " +
                    "If omitted, all directories of the project will be used. This may cause conflicts.",
            required = false)
    public String includesFile = null;

    @Option(names = {"-f", "--filtersFile"},
            description = "The file containing the filters for source code folders and how to scan them.")
    public String sourceCodePathFilterFile = null;

    @Option(names = "--printUnresolved",
            description = "Print the unresolved includes to stdout.")
    public boolean printUnresolved = false;

    @Override
    public Integer call() throws Exception {
        ISourcePathScanner scanner;
        // Without a filter file the no-argument RangeSourcePathScanner is used, and the file
        // walker always comes from whichever scanner was chosen.
        if (sourceCodePathFilterFile != null) {
            scanner = MultiRangeSourcePathScanner.fromYAMLFile(Paths.get(sourceCodePathFilterFile));
        } else {
            scanner = new RangeSourcePathScanner();
        }
        IFileWalker dfsFileWalker = scanner.getFileWalker();

        Map<Path, AtomicLong> resolved = new ConcurrentHashMap<>();
        Map<Path, AtomicLong> unresolved = new ConcurrentHashMap<>();
        Map<Path, AtomicLong> total = new ConcurrentHashMap<>();
        AtomicLong fileCount = new AtomicLong();

        // Locations are made absolute and normalised before scanning, and that same path is passed
        // to resolveToAbsolutePaths for every file found under it.
        Arrays.stream(homeDirs.split(","))
                .map(Paths::get)
                .map(Path::toAbsolutePath)
                .map(Path::normalize)
                .forEach(projectLocation -> {
                    // Sorting happens before the stream turns parallel, and forEach on a parallel
                    // stream handles files concurrently and in no set order. The counters are
                    // atomic, the maps concurrent and the printing locked on System.out for that
                    // reason.
                    scanner.scan(projectLocation)
                            .stream()
                            // All C/C++ source files in the project
                            .flatMap(p -> dfsFileWalker.listFiles(p, ProgrammingLanguage.CPP.getSourceFileExtensionsProvider().getSourceCodeFileExtensions()).stream())
                            .sorted()
                            .parallel()
                            .forEach(p -> {
                        // Each file gets its own provider, resolved against the current location.
                        // This call sits outside the try, so an IOException reading the includes
                        // file, wrapped in a RuntimeException, aborts the whole run instead of
                        // being reported for one file.
                        IAuxiliaryPathsProvider irp = getIncludeResolutionProvider(dfsFileWalker);
                        irp.resolveToAbsolutePaths(projectLocation);

                        CCppParsableFile parsable = new CCppParsableFile(p, irp.getAuxiliaryPathsForAsStrings(p));

                        try {
                            IASTTranslationUnit tu = parsable.parseASTTranslationUnit();
                            // Must run after parsing, because the resolved and unresolved counts
                            // read below come from this translation unit.
                            parsable.calculateIncludeResolutionStats(tu);

                            int resCount = parsable.getResolvedIncludesCount();
                            int unresCount = parsable.getUnresolvedIncludesCount();
                            // The total counts every directive in the unit, resolved or not,
                            // including system headers.
                            int totCount = tu.getIncludeDirectives().length;
                            // All three maps get an entry for the parent directory even when a
                            // count is zero, so the summary finds every directory listed in
                            // resolved.
                            resolved
                                    .computeIfAbsent(p.getParent(), k -> new AtomicLong())
                                    .addAndGet(resCount);
                            unresolved
                                    .computeIfAbsent(p.getParent(), k -> new AtomicLong())
                                    .addAndGet(unresCount);
                            total
                                    .computeIfAbsent(p.getParent(), k -> new AtomicLong())
                                    .addAndGet(totCount);
                            fileCount.incrementAndGet();

                            if (printUnresolved && !parsable.getUnresolvedIncludes().isEmpty()) {
                                synchronized (System.out) {
                                    System.out.println("Could not resolve following includes in " + p);
                                    System.out.println(" " + parsable.getUnresolvedIncludes());
                                }
                            }
                        } catch (Exception e) {
                            // A parse failure is reported on stderr, and the file is left out of
                            // all counts and of fileCount while the other files go on.
                            System.err.println("Failed to parse: " + p);
                            System.err.println("Caused by: " + e.getMessage());
                        }
                    });
                });

        // Column width is the digit count of the largest value plus one: a largest resolved count
        // of 1234 gives %5d. With no parsed files the width is 1.
        int resolvedPadding = resolved.values().stream().map(AtomicLong::toString).mapToInt(String::length).max().orElse(0) + 1;
        int unresolvedPadding = unresolved.values().stream().map(AtomicLong::toString).mapToInt(String::length).max().orElse(0) + 1;

        System.out.println("Summary: ");
        var format = "Resolved %" + resolvedPadding + "d \t Unresolved: %" + unresolvedPadding + "d \t in %s\n";
        AtomicLong zero = new AtomicLong();
        // Directories are listed in the map's iteration order, not sorted, and the zero fallback
        // covers a key missing from unresolved.
        resolved.forEach((k, v) -> {
            System.out.printf(format, v.get(), unresolved.getOrDefault(k, zero).get(), k);
        });

        long totalResolved = resolved.values().stream().mapToLong(AtomicLong::get).sum();
        long totalUnResolved = unresolved.values().stream().mapToLong(AtomicLong::get).sum();
        long totalIncludes = total.values().stream().mapToLong(AtomicLong::get).sum();

        System.out.println("Total:");
        System.out.printf(" - resolved:   %d\n", totalResolved);
        System.out.printf(" - unresolved: %d\n", totalUnResolved);
        System.out.printf(" - includes:   %d (system libs included)\n", totalIncludes);
        System.out.printf(" - files:      %d\n", fileCount.get());

        return 0;
    }

    /**
     * Called once per parsed file, and the naive branch returns a new instance each time, so files
     * do not share a naive resolver.
     */
    private IAuxiliaryPathsProvider getIncludeResolutionProvider(IFileWalker fileWalker) {
        if (includesFile != null) {
            try {
                return IncludeResolutionPathProvider.fromYaml(Paths.get(includesFile));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            return new NaiveIncludeResolution(fileWalker);
        }
    }
}
