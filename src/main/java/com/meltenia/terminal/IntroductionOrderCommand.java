/*
 * Counts, for one project's temporal graph, how often a smell of one kind precedes a smell of
 * another kind, and writes the counts as a square CSV matrix. Smells are loaded as cached nodes
 * and sorted by the version index of their first appearance. Each smell is then compared with
 * itself and every later smell in that order, and each matching pair increments a shared
 * concurrent map keyed by "smellType-affectedType" strings. The sorted keys of that map label both
 * the rows (predecessors) and the columns (successors) of the output.
 */
package com.meltenia.terminal;

import com.meltenia.data.graphs.temporal.CachedSmellEntityNode;
import com.meltenia.data.graphs.temporal.TemporalGraph;

import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

import picocli.CommandLine;

@CommandLine.Command(name = "intro-order", description = "Introduction order of smell types", sortOptions = false, synopsisHeading = "",//
        requiredOptionMarker = '*', separator = " ")
public class IntroductionOrderCommand implements Callable<Integer> {

    @CommandLine.Option(names = "-i", description = "The temporal graph file.", required = true)
    public Path temporalGraph;

    @CommandLine.Option(names = "-p", description = "Project name.", required = true)
    public String projectName;

    @CommandLine.Option(names = "-o", description = "Output directory.", required = true)
    public Path outputDir;

    @CommandLine.Parameters(defaultValue = "1", arity = "1", description = "The maximum lag between versions allowed for a temporal overlap to be valid.")
    public int lag = 1;

    @Override
    public Integer call() throws Exception {
        // Create new temporal graph
        TemporalGraph g = new TemporalGraph(temporalGraph.toString());

        // smellType-affectedType -> smellType-affectedType -> count
        Map<String, Map<String, Integer>> precedenceMap = new ConcurrentHashMap<>();
        System.out.println("Analysing introduction order for project " + projectName);
        // Sorting needs a first instant edge on every smell; if one has none, orElseThrow stops
        // the command with NoSuchElementException.
        List<? extends CachedSmellEntityNode> smellEntities = g.getAllSmells().parallelStream()
                .map(CachedSmellEntityNode::toCached)
                .sorted(Comparator.comparing(e -> e.getFirstInstantEdge().orElseThrow().getVersionIndex()))
                .collect(Collectors.toList());

        int i = 0;
        while (i < smellEntities.size()) {
            CachedSmellEntityNode s1 = smellEntities.get(i);

            String s1AffectedType = "-" + s1.getAffectedComponentType();

            // The tail starts at i, so s1 is also tested against itself but never against smells
            // sorted before it. Pairs are checked in parallel, which is why the map and its rows
            // are ConcurrentHashMap and are updated only through the atomic computeIfAbsent and
            // merge.
            smellEntities.subList(i, smellEntities.size()).parallelStream().forEach(s2 -> {
                if (s1.precedesBy(s2, lag)) {
                    String s2AffectedType = "-" + s2.getAffectedComponentType();
                    Map<String, Integer> row = precedenceMap.computeIfAbsent(s1.getSmellType()+s1AffectedType, k1 -> new ConcurrentHashMap<>());
                    row.merge(s2.getSmellType() + s2AffectedType, 1, Integer::sum);
                }

            });
            // s1 never falls inside a later tail, so its cache can be cleared once its pairs are
            // done.
            s1.clearCache();

            i++;
        }

        System.out.println();

        // Only predecessor keys label rows and columns, so get(k) below is never null, and a kind
        // that only ever appears as a successor gets no column; pairs never counted are written as
        // 0.
        TreeSet<String> keySet = new TreeSet<>(precedenceMap.keySet());

        // For example, with lag 2 the file is <out>/melteniaOutput/<project>/precedence-lag-2.csv.
        Path outputDir = Paths.get(this.outputDir.toString(), "melteniaOutput", projectName);
        outputDir.toFile().mkdirs();
        ArrayList<Object> header = new ArrayList<>();
        header.add("predecessors\\successors");
        header.addAll(keySet);
        CSVPrinter printer = new CSVPrinter(
                new FileWriter(
                        Paths.get(outputDir.toString(), "precedence-lag-" + lag + ".csv").toString()),
                CSVFormat.DEFAULT.withHeader(header.toArray(String[]::new)));
        for (var k : keySet) {
            printer.print(k);

            for (var k2 : keySet) {
                printer.print(precedenceMap.get(k).getOrDefault(k2, 0));
            }

            printer.println();
        }
        // close(true) flushes the buffered rows before closing the writer.
        printer.close(true);

        return 0;
    }
}
