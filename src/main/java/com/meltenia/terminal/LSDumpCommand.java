/*
 * Parses a project with a language-server-based parser and dumps what the server reports about its
 * symbols. The project is built from the command options, and the parser is obtained through Guice
 * from the parser configuration. Output is written only when that parser is a
 * DocumentSymbolParser; for any other parser the command returns 0 without writing anything. After
 * parsing, the symbol tree is written once. Then each hierarchy entry is printed, and its symbols
 * are queried in parallel for references and, when they are function-like, for incoming calls;
 * each result becomes a CSV row.
 */
package com.meltenia.terminal;

import com.meltenia.data.conf.AnalysisConfiguration;
import com.meltenia.data.project.Project;
import com.meltenia.inject.ParsersModule;
import com.meltenia.lsp.api.ILanguageServerWrapper;
import com.meltenia.lsp.api.SymbolGroups;
import com.meltenia.lsp.model.CallHierarchyIncomingCall;
import com.meltenia.lsp.model.DocumentSymbol;
import com.meltenia.lsp.model.Location;
import com.meltenia.lsp.model.Range;
import com.meltenia.parser.ISourceCodeParser;
import com.meltenia.parser.ls.DocumentSymbolParser;
import com.meltenia.utils.io.DFSFileWalker;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.eclipse.lsp4j.SymbolKind;

import picocli.CommandLine;

/**
 * Writes the symbol tree, reference rows and incoming-call rows from a language-server parser into
 * four files under <outputDir>/melteniaOutput/<project>.
 */
@CommandLine.Command(name = "ls-dump", mixinStandardHelpOptions = true, description = "Dump language server information to file.",//
        sortOptions = false, synopsisHeading = "", requiredOptionMarker = '*', separator = " ")
public class LSDumpCommand implements Callable<Integer> {

    @CommandLine.ArgGroup(exclusive = false, multiplicity = "1", order = -5, heading = "%nInput project options:%n")
    public Options.ProjectOpt projectOpt = new Options.ProjectOpt();

    @CommandLine.ArgGroup(exclusive = false, multiplicity = "1", order = -4, heading = "%nAnalysis options:%n")
    public Options.AnalysisOpt analysis = new Options.AnalysisOpt();

    @Override
    public Integer call() throws Exception {
        Project p = new Project();
        // Must run before the parser module and output paths are built, since both read the
        // configuration and the project name that it fills in.
        mergeTo(p);

        // Init parsers
        ParsersModule parsersModule = new ParsersModule(p.getAnalysisConfiguration().getParser());
        Injector injector = Guice.createInjector(parsersModule);

        ISourceCodeParser parser = injector.getInstance(ISourceCodeParser.class);
        DFSFileWalker walker = new DFSFileWalker(false);

        // Dumping needs the symbol hierarchy and the language server exposed by
        // DocumentSymbolParser, which the pattern variable makes reachable.
        if (parser instanceof DocumentSymbolParser lsParser) {
            // Create output dir
            //noinspection ResultOfMethodCallIgnored
            new File(analysis.outputDir + "/melteniaOutput/" + p.getName()).mkdirs();

            // Each PrintWriter creates or truncates its file at once, so a rerun for the same
            // project name overwrites the earlier dump.
            PrintWriter hierarchyPrinter = new PrintWriter(analysis.outputDir + "/melteniaOutput/" + p.getName() + "/hierarchy.txt");
            PrintWriter useDepsPrinter = new PrintWriter(analysis.outputDir + "/melteniaOutput/" + p.getName() + "/useDeps.csv");
            PrintWriter callDepsPrinter = new PrintWriter(analysis.outputDir + "/melteniaOutput/" + p.getName() + "/callDeps.csv");
            PrintWriter symbols = new PrintWriter(analysis.outputDir + "/melteniaOutput/" + p.getName() + "/symbols.txt");

            useDepsPrinter.println("src,src.start,src.end,dst,dst.start,dst.end");
            callDepsPrinter.println("src,src.start,src.end,dst,dst.start,dst.end");

            // Parse project
            //noinspection ZeroLengthArrayAllocation
            parser.parse(p.getProjectLocationPaths(), walker.findAllFiles(p.getProjectLocationPaths().toArray(Path[]::new)));

            symbols.println(lsParser.getDocumentSymbolHierarchy().asTreeString());
            symbols.close();

            ILanguageServerWrapper ls = lsParser.languageServer();

            for (var e : lsParser.getDocumentSymbolHierarchy().entrySet()) {
                hierarchyPrinter.println(e.getKey());
                hierarchyPrinter.printf("%s\n", e.getValue().toStringRecursive(1));

                // Symbols are handled in parallel and the server queries run outside any lock;
                // each printer is locked only while one symbol's rows are written, so the rows of
                // one symbol stay together and lines never interleave.
                e.getValue().stream().parallel().forEach(s -> {
                    List<Location> locations = ls.findReferences(s.getUri(), s);

                    String dstSymbol = s.getQualifiedName();

                    synchronized (useDepsPrinter) {
                        locations.forEach(l -> {
                            // Each reference location is mapped back to the enclosing symbol in
                            // the hierarchy; when nothing matches, the row carries
                            // "symbol-not-found" and SymbolKind.Null.
                            Optional<DocumentSymbol> src = lsParser.getDocumentSymbolHierarchy().findSymbol(l);
                            String srcSymbol = src.map(DocumentSymbol::getQualifiedName).orElse("symbol-not-found");
                            // Ten comma-separated fields: the reference URI, its start and end as
                            // line:character, the source name and kind, then the referenced
                            // symbol's URI, its selection-range start and end, its qualified name
                            // and its kind.
                            useDepsPrinter.printf("%s,%s:%s,%s:%s,%s,%s,%s,%s:%s,%s:%s,%s,%s\n", l.getUri(), l.getRange().getStart().getLine(), l.getRange().getStart().getCharacter(), l.getRange().getEnd().getLine(), l.getRange().getEnd().getCharacter(), srcSymbol, src.map(DocumentSymbol::getKind).orElse(SymbolKind.Null), s.getUri(), s.getSelectionRange().getStart().getLine(), s.getSelectionRange().getStart().getCharacter(), s.getSelectionRange().getEnd().getLine(), s.getSelectionRange().getEnd().getCharacter(), dstSymbol, s.getKind());
                        });
                    }

                    // Only symbols in the FUNCTIONS group are asked for incoming calls.
                    if (SymbolGroups.isAnyOf(s, SymbolGroups.FUNCTIONS)) {
                        List<CallHierarchyIncomingCall> callLocations = ls.incomingCalls(s.getUri(), s);

                        synchronized (callDepsPrinter) {
                            callLocations.forEach(call -> {
                                // The caller is looked up by its selection range, while the row
                                // below prints its full range r.
                                Optional<DocumentSymbol> src = lsParser.getDocumentSymbolHierarchy().findSymbol(new Location(call.getFrom().getUri(), call.getFrom().getSelectionRange()));
                                String srcSymbol = src.map(DocumentSymbol::getQualifiedName).orElse("symbol-not-found");

                                String uri = call.getFrom().getUri();
                                Range r = call.getFrom().getRange();

                                callDepsPrinter.printf("%s,%s:%s,%s:%s,%s,%s,%s,%s:%s,%s:%s,%s,%s\n", uri, r.getStart().getLine(), r.getStart().getCharacter(), r.getEnd().getLine(), r.getEnd().getCharacter(), srcSymbol, src.map(DocumentSymbol::getKind).orElse(SymbolKind.Null), s.getUri(), s.getSelectionRange().getStart().getLine(), s.getSelectionRange().getStart().getCharacter(), s.getSelectionRange().getEnd().getLine(), s.getSelectionRange().getEnd().getCharacter(), dstSymbol, s.getKind());
                            });
                        }
                    }
                });
            }

            hierarchyPrinter.close();
            useDepsPrinter.close();
            callDepsPrinter.close();
        }

        return 0;
    }

    /**
     * Applies only the project and analysis groups; unlike Options.mergeTo, it merges no detector
     * flags and no key=value pairs.
     */
    public void mergeTo(Project p) {
        projectOpt.mergeTo(p);
        AnalysisConfiguration ac = p.getAnalysisConfiguration();

        analysis.mergeTo(ac);
    }
}
