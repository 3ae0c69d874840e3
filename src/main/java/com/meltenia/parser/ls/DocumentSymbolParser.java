/*
 * Builds a module-level dependency graph for Python from a language server. parse starts a fresh
 * server over the normalized roots and opens each .py file under a root as a unit inside a
 * container for its directory. Once every file is open, it asks the server for references to each
 * module's top-level symbols. The units map, keyed by the URI the server reports for each module,
 * turns every reference location back into its unit. When configured, addFunctions then adds
 * function vertices and caller-to-callee edges from the server's incoming calls.
 */
package com.meltenia.parser.ls;

import com.meltenia.data.conf.ParserConfiguration;
import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.lsp.api.ILanguageServerWrapper;
import com.meltenia.lsp.api.SymbolGroups;
import com.meltenia.lsp.lsp4j.Lsp4jLanguageServerWrapper;
import com.meltenia.lsp.model.DocumentSymbol;
import com.meltenia.lsp.model.DocumentSymbolHierarchy;
import com.meltenia.lsp.model.Location;
import com.meltenia.parser.ISourceCodeParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Parses Python through pyright: units the modules, containers their directories, a dependency per
 * reference to a module's top-level symbol from another module. The server stays up after parsing
 * (for {@link #languageServer()}) until the next parse or the JVM exit.
 */
@RequiredArgsConstructor
public class DocumentSymbolParser implements ISourceCodeParser {

    private static final Logger logger = LogManager.getLogger(DocumentSymbolParser.class);
    private static final List<String> COMMAND = List.of("pyright-langserver", "--stdio");

    private final ParserConfiguration configuration;
    @Getter
    private DocumentSymbolHierarchy documentSymbolHierarchy;
    /**
     * Volatile because the shutdown hook reads it from another thread and must see the server
     * assigned last.
     */
    private volatile Lsp4jLanguageServerWrapper server;
    /**
     * Module URI to unit, filled while files are opened and read when references and functions are
     * mapped back.
     */
    private final Map<String, Component> units = new HashMap<>();

    @Override
    public DependencyGraph parse(List<Path> locations, List<Path> files) {
        List<Path> roots = locations.stream().map(l -> l.toAbsolutePath().normalize()).toList();
        DependencyGraph graph = new DependencyGraph();
        documentSymbolHierarchy = new DocumentSymbolHierarchy();
        units.clear();
        try {
            startServer(roots);
            for (Path file : files) {
                Path path = file.toAbsolutePath().normalize();
                // Files outside every root and files not ending in .py are skipped.
                Path root = roots.stream().filter(path::startsWith).findFirst().orElse(null);
                if (root != null && path.toString().endsWith(".py")) {
                    Path relative = root.relativize(path);
                    // Separators become dots and a trailing ".py" or ".__init__.py" is removed:
                    // "pkg/sub/__init__.py" becomes "pkg.sub" and "pkg/mod.py" becomes "pkg.mod".
                    String name = relative.toString().replace(File.separatorChar, '.').replaceAll("(\\.__init__)?\\.py$", "");
                    DocumentSymbol module = server.open(path, name);
                    documentSymbolHierarchy.add(module);
                    Component unit = graph.getOrCreateComponent(DependencyGraph.UNIT, name);
                    unit.setRelativeFilePath(relative.toString());
                    unit.setRealFilePath(path.toString());
                    // The container is named by the directory with dots, or "." for a module at a
                    // root, where its relative path is "".
                    Component container = graph.getOrCreateComponent(DependencyGraph.CONTAINER, relative.getParent() == null
                            ? "." : relative.getParent().toString().replace(File.separatorChar, '.'));
                    container.setRelativeFilePath(relative.getParent() == null ? "" : relative.getParent().toString());
                    graph.addBelongsTo(unit, container);
                    units.put(module.getUri(), unit);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (var entry : documentSymbolHierarchy.entrySet()) {
            Component unit = units.get(entry.getKey());
            // Only direct children of each module, its top-level symbols, are queried for
            // references.
            for (DocumentSymbol symbol : entry.getValue().getChildren()) {
                for (Location reference : server.findReferences(entry.getKey(), symbol)) {
                    Component user = units.get(reference.getUri());
                    // References from files that were not opened, and from the module itself, add
                    // no edge.
                    if (user != null && !user.equals(unit)) {
                        graph.addUnitDependency(user, unit);
                    }
                }
            }
        }
        if (configuration.isParseFunctions()) {
            addFunctions(graph);
        }
        return graph;
    }

    /** Function vertices, members of their module, and a dependency from caller to callee. */
    private void addFunctions(DependencyGraph graph) {
        // Each symbol of each module whose kind is in the function group becomes a callee.
        documentSymbolHierarchy.entrySet().stream().flatMap(e -> e.getValue().stream())
                .filter(s -> SymbolGroups.isAnyOf(s, SymbolGroups.FUNCTIONS)).forEach(callee -> {
                    Component function = function(graph, callee);
                    server.incomingCalls(callee.getUri(), callee).stream()
                            .filter(call -> SymbolGroups.FUNCTIONS.contains(call.getFrom().getKind()))
                            .flatMap(call -> documentSymbolHierarchy.findSymbol(new Location(call.getFrom().getUri(), call.getFrom().getSelectionRange())).stream())
                            .filter(caller -> caller != callee && SymbolGroups.isAnyOf(caller, SymbolGroups.FUNCTIONS))
                            .forEach(caller -> graph.addDependency(function(graph, caller), function));
                });
    }

    private Component function(DependencyGraph graph, DocumentSymbol symbol) {
        // The vertex is found or created by qualified name, so a function reached both as callee
        // and as caller shares one vertex. Its module must have been opened in this parse, or the
        // units lookup is null.
        Component function = graph.getOrCreateComponent(DependencyGraph.FUNCTION, symbol.getQualifiedName());
        function.setRelativeFilePath(units.get(symbol.getUri()).getRelativeFilePath());
        graph.addBelongsTo(function, units.get(symbol.getUri()));
        return function;
    }

    public ILanguageServerWrapper languageServer() {
        return server;
    }

    private void startServer(List<Path> roots) throws IOException {
        // A previous server is closed before a new one starts. The shutdown hook is added only on
        // the first start, and one hook per parser closes whichever server is current at exit.
        if (server != null) {
            server.close();
        } else {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                if (server != null) {
                    server.close();
                }
            }));
        }
        logger.info("Starting {} on {}", String.join(" ", COMMAND), roots);
        server = new Lsp4jLanguageServerWrapper(COMMAND, roots, "python", 120);
    }
}
