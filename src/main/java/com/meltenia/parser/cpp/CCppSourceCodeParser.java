/*
 * Builds a dependency graph from C and C++ files in three passes. It first makes an
 * include-resolution provider for each location. It then parses the sources in parallel to collect
 * the absolute paths of the includes each file resolves. Last, on one thread, it creates unit and
 * container components and links each source to its included files. Files outside the locations
 * are dropped up front, includes that resolve outside them add no dependency, and a file that
 * fails to parse keeps its unit with no dependencies.
 */
package com.meltenia.parser.cpp;

import com.meltenia.data.conf.ParserConfiguration;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.paths.IAuxiliaryPathsProvider;
import com.meltenia.data.paths.IncludeResolutionPathProvider;
import com.meltenia.data.paths.NaiveIncludeResolution;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.parser.ISourceCodeParser;
import com.meltenia.utils.io.DFSFileWalker;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Units are the C/C++ files, containers their directories (named relative to their location, "." for
 * the location itself); a unit depends on each file of a location that one of its includes resolves to.
 */
public class CCppSourceCodeParser implements ISourceCodeParser {

    private static final Logger logger = LogManager.getLogger(CCppSourceCodeParser.class);

    private final ParserConfiguration configuration;

    public CCppSourceCodeParser(ParserConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public DependencyGraph parse(List<Path> locations, List<Path> files) {
        // Roots are normalized like the files, so the startsWith checks in location compare like
        // with like. Path.startsWith compares whole name elements, so /p/lib does not hold
        // /p/library.
        List<Path> roots = locations.stream().map(l -> l.toAbsolutePath().normalize()).toList();
        Map<Path, IAuxiliaryPathsProvider> includeDirs = new HashMap<>();
        // One provider per location, since each is resolved against its own location.
        roots.forEach(r -> includeDirs.put(r, includeResolution(r)));
        // Keeps files whose name ends with a dot and one of the C/C++ extensions and that lie in
        // some location; with the extension cpp, main.cpp passes.
        List<Path> sources = files.stream().map(f -> f.toAbsolutePath().normalize())
                .filter(f -> ProgrammingLanguage.CPP.getSourceFileExtensionsProvider().getSourceCodeFileExtensions()
                        .stream().anyMatch(e -> f.toString().endsWith("." + e)) && location(roots, f) != null).toList();
        // A concurrent map, because the parallel stream writes from several threads at once.
        Map<Path, List<Path>> includes = new ConcurrentHashMap<>();
        sources.parallelStream().forEach(f -> {
            // The include folders come from the provider of the file's own location; the filter
            // above ensures that location exists.
            var file = new CCppParsableFile(f, includeDirs.get(location(roots, f)).getAuxiliaryPathsForAsStrings(f));
            try {
                // Only resolved includes count, normalized so they match the keys of units:
                // /p/src/../inc/a.h becomes /p/inc/a.h.
                includes.put(f, file.ownIncludes(file.parseASTTranslationUnit()).stream().filter(i -> i.isResolved())
                        .map(i -> Path.of(i.getPath()).toAbsolutePath().normalize()).toList());
            } catch (Exception e) {
                logger.warn("Failed to parse {}: {}", f, e.getMessage());
            }
        });
        DependencyGraph graph = new DependencyGraph();
        // Caches each path's unit. Headers get units too when they lie in a location, even if they
        // are not among the sources.
        Map<Path, Component> units = new HashMap<>();
        for (Path source : sources) {
            // A null result is not stored by computeIfAbsent, so an outside header is looked up
            // again each time and is then skipped by the null check.
            Component unit = units.computeIfAbsent(source, p -> unit(graph, roots, p));
            for (Path header : includes.getOrDefault(source, List.of())) {
                Component included = units.computeIfAbsent(header, p -> unit(graph, roots, p));
                // Keeps a file that includes itself from depending on itself.
                if (included != null && !included.equals(unit)) {
                    graph.addUnitDependency(unit, included);
                }
            }
        }
        return graph;
    }

    private IAuxiliaryPathsProvider includeResolution(Path location) {
        String yaml = configuration.getAuxiliaryPathsYAML();
        IAuxiliaryPathsProvider provider;
        try {
            // A blank or missing YAML uses naive resolution over the file tree, following links as
            // configured; otherwise the YAML is parsed again for each location.
            provider = yaml == null || yaml.isBlank()
                    ? new NaiveIncludeResolution(new DFSFileWalker(configuration.isFollowFileTreeLinks()))
                    : IncludeResolutionPathProvider.fromYaml(yaml);
        } catch (JsonProcessingException e) {
            // Malformed YAML aborts the whole parse instead of one file.
            throw new IllegalArgumentException("Malformed include resolution file: " + e.getMessage(), e);
        }
        provider.resolveToAbsolutePaths(location);
        return provider;
    }

    /** The unit of a file with its container, null for a file outside the locations. */
    private static Component unit(DependencyGraph graph, List<Path> roots, Path file) {
        Path root = location(roots, file);
        if (root == null) {
            return null;
        }
        // Names are relative to the location. Example: root /p and file /p/src/a.c give unit
        // src/a.c in container src, while /p/a.c gives container "." because its relative
        // directory is empty.
        String name = root.relativize(file).toString();
        Component unit = graph.getOrCreateComponent(DependencyGraph.UNIT, name);
        unit.setRelativeFilePath(name);
        unit.setRealFilePath(file.toString());
        String dir = root.relativize(file.getParent()).toString();
        Component container = graph.getOrCreateComponent(DependencyGraph.CONTAINER, dir.isEmpty() ? "." : dir);
        container.setRelativeFilePath(container.getName());
        container.setRealFilePath(file.getParent().toString());
        graph.addBelongsTo(unit, container);
        return unit;
    }

    /**
     * Picks the first location that holds the file, so with nested locations the order of the list
     * decides.
     */
    private static Path location(List<Path> roots, Path file) {
        return roots.stream().filter(file::startsWith).findFirst().orElse(null);
    }
}
