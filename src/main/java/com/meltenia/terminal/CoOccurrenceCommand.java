/*
 * Counts how often each smell role co-occurs with the roles of other smells on the same components
 * across every version graph in a folder, and writes the counts as a CSV matrix. Versions are
 * processed in order: each graph is read from its file, its smells are indexed by graph vertex,
 * and the valid smells are handled in parallel. For CD and GC smells the whole set of affected
 * components is matched. UD and HL smells are split into roles such as centre and dependencies,
 * each matched separately against the other smells touching it. Counts accumulate in one
 * concurrent map keyed by role string and are then printed with a per-role count column.
 */
package com.meltenia.terminal;

import com.meltenia.data.graphs.depend.Component;
import com.meltenia.data.graphs.depend.Container;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.project.Version;
import com.meltenia.data.smells.ArchitecturalSmell;
import com.meltenia.data.smells.CDSmell;
import com.meltenia.data.smells.GCSmell;
import com.meltenia.data.smells.HLSmell;
import com.meltenia.data.smells.UDSmell;

import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.javatuples.Pair;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "cooc",
		description = "Co-occurrence of smell types",
		sortOptions = false,
		synopsisHeading = "",
		requiredOptionMarker = '*',
		separator = " ")
public class CoOccurrenceCommand implements Callable<Integer> {

	@Option(names = "-i", description = "The folder containing the GraphML files.", required = true)
	public Path graphMlFolder;
	@Option(names = "-p", description = "Project name.", required = true)
	public String projectName;
	@Option(names = "-o", description = "Output directory.", required = true)
	public Path outputDir;

	@Override
	public Integer call() throws Exception {
		SortedSet<Pair<Version, Path>> versions = CLIUtils.parseVersionsFromGraphMLs(graphMlFolder);

		// Only UD smells are filtered, and they need a Size property above 2, so a UD smell of
		// size 2 is dropped. The cast assumes the property holds an Integer.
		Predicate<ArchitecturalSmell> isValidSmell = s -> !(s instanceof UDSmell) || (Integer) s.getProperty("Size") > 2;

		// Smell key -> (overlapping smell key -> number of co-occurrences)
		Map<String, Map<String, Integer>> coocMatrix = new ConcurrentHashMap<>();
		for(Pair<Version, Path> pair : versions) {
			Version version = pair.getValue0();
			// There is no newline here, and the carriage return printed after each version makes
			// the next progress message overwrite this one.
			System.out.printf("Analysing co-occurrences in version %s", version.getVersionIndex());
			DependencyGraph dependencyGraph = version.getDependencyGraph();
			dependencyGraph.readFromFile(pair.getValue1().toString());

			// The index is filled sequentially before the parallel pass, so the parallel workers
			// only read it.
			Map<Vertex, ArchitecturalSmell> idSmellMap = new HashMap<>();

			List<? extends ArchitecturalSmell> smells = dependencyGraph.getArchSmells();
			smells.stream().filter(isValidSmell).forEach(s -> idSmellMap.put(s.getElement(), s));
			// Workers write only through computeIfAbsent and merge on ConcurrentHashMap instances,
			// which update each key atomically, so concurrent increments are not lost.
			smells.parallelStream()
					.filter(isValidSmell)
					.forEach(smell -> {
						// For each smell, get components affected and find the smells affecting these components
						Set<? extends Component> affectedComponents = smell.getAffectedComponents();

						// The row key joins smell type and affected type, so type T with affected
						// type A becomes "T-A".
						String affectedType = smell.getType() + "-" + smell.getAffectedType();

						if(smell instanceof CDSmell || smell instanceof GCSmell) {
							Set<String> overlappingSmellTypes = dependencyGraph
									.getSmellTypesAffectingFast(idSmellMap, affectedComponents)
									.stream()
									.flatMap(s -> getOverlapping(affectedComponents, s).stream())
									.collect(Collectors.toSet());
							addOverlappingType(coocMatrix, affectedType, overlappingSmellTypes);
						} else if(smell instanceof UDSmell) {
							String udCentre = smell.getType() + "-center";
							// Find the center and compute its overlapping smells
							Container centre = ((UDSmell) smell).getCentre();
							Set<String> overlappingSmellTypesCenter = dependencyGraph
									.getSmellTypesAffectingFast(idSmellMap, centre)
									.stream()
									.flatMap(s -> getOverlapping(centre, s).stream())
									.collect(Collectors.toSet());
							addOverlappingType(coocMatrix, udCentre, overlappingSmellTypesCenter);

							String udBadDep = smell.getType() + "-badDep";
							// Find the bad dependencies and compute their overlapping smells
							Set<Container> badDependencies = ((UDSmell) smell).getBadDependencies();
							Set<String> overlappingSmellTypesBadDep = dependencyGraph
									.getSmellTypesAffectingFast(idSmellMap, badDependencies)
									.stream()
									.flatMap(s -> getOverlapping(badDependencies, s).stream())
									.collect(Collectors.toSet());
							addOverlappingType(coocMatrix, udBadDep, overlappingSmellTypesBadDep);
						} else if(smell instanceof HLSmell) {
							String hlCenter = String.join("-", smell.getType(), smell.getAffectedType().toString(), "center");
							// Find the center and compute its overlapping smells
							Component centre = ((HLSmell) smell).getCentre();
							Set<String> overlappingSmellTypesCenter = dependencyGraph
									.getSmellTypesAffectingFast(idSmellMap, centre)
									.stream()
									.flatMap(s -> getOverlapping(centre, s).stream())
									.collect(Collectors.toSet());
							addOverlappingType(coocMatrix, hlCenter, overlappingSmellTypesCenter);

							String hlIn = String.join("-", smell.getType(), smell.getAffectedType().toString(), "inDep");
							// Find the in-dependencies and compute their overlapping smells
							Set<? extends Component> inDependencies = ((HLSmell) smell).getInDependencies();
							Set<String> overlappingSmellTypesInDep = dependencyGraph
									.getSmellTypesAffectingFast(idSmellMap, inDependencies)
									.stream()
									.flatMap(s -> getOverlapping(inDependencies, s).stream())
									.collect(Collectors.toSet());
							addOverlappingType(coocMatrix, hlIn, overlappingSmellTypesInDep);

							String hlOut = String.join("-", smell.getType(), smell.getAffectedType().toString(), "outDep");
							// Find the out-dependencies and compute their overlapping smells
							Set<? extends Component> outDependencies = ((HLSmell) smell).getOutDependencies();
							Set<String> overlappingSmellTypesOutDep = dependencyGraph
									.getSmellTypesAffectingFast(idSmellMap, outDependencies)
									.stream()
									.flatMap(s -> getOverlapping(outDependencies, s).stream())
									.collect(Collectors.toSet());
							addOverlappingType(coocMatrix, hlOut, overlappingSmellTypesOutDep);
						}
					});
			// The version's graph reference is dropped once its smells are counted, so graphs from
			// earlier versions are not kept for the rest of the loop.
			version.setDependencyGraph(null);
			System.out.print("\r");
		}

		// Rows and columns share this sorted key set. An overlap type that never occurs as a row
		// key has no column and is left out of the file.
		TreeSet<String> keySet = new TreeSet<>(coocMatrix.keySet());
		keySet.add("count");

		// The file is written to <outputDir>/melteniaOutput/<projectName>/co-occurrence.csv.
		Path outputDir = Paths.get(this.outputDir.toString(), "melteniaOutput", projectName);
		outputDir.toFile().mkdirs();
		ArrayList<Object> header = new ArrayList<>();
		header.add("smellType");
		header.addAll(keySet);
		CSVPrinter printer = new CSVPrinter(new FileWriter(Paths.get(outputDir.toString(), "co-occurrence.csv").toString()),
				CSVFormat.DEFAULT.withHeader(header.toArray(String[]::new)));
		for(var k : keySet) {
			if(k.equals("count")) continue;
			printer.print(k);
			for(var k2 : keySet) {
				// Every row key came from the map, so get never returns null here, and missing
				// pairs print as 0.
				printer.print(coocMatrix.get(k).getOrDefault(k2, 0));
			}
			printer.println();
		}
		// Passing true flushes the printer before closing it.
		printer.close(true);
		// The trailing spaces overwrite what is left of the last progress message on that console
		// line.
		System.out.println("Completed " + projectName + " ".repeat(30));
		return 0;
	}

	/**
	 * Each overlapping type is counted at most once per smell, because overlappingSmellTypes is a set.
	 */
	private void addOverlappingType(Map<String, Map<String, Integer>> coocMatrix, String smellType, Set<String> overlappingSmellTypes) {
		// The count entry is incremented even when there are no overlaps, so it equals the number
		// of processed smells with that role. For example, overlaps {X, Y} add 1 to X, to Y and to
		// count.
		for(String overlappingSmellType : overlappingSmellTypes) {
			coocMatrix.computeIfAbsent(smellType, k -> new ConcurrentHashMap<>())
					.merge(overlappingSmellType, 1, Integer::sum);
		}
		// Add also a key for simple total count of smells
		coocMatrix.computeIfAbsent(smellType, k -> new ConcurrentHashMap<>()).merge("count", 1, Integer::sum);
	}

	/**
	 * Wraps the single centre in a set so the same role checks apply as for component sets.
	 */
	private Set<String> getOverlapping(Component affectedComponent, ArchitecturalSmell other) {
		HashSet<Component> component = new HashSet<>();
		component.add(affectedComponent);
		return getOverlapping(component, other);
	}

	/**
	 * A CD or GC smell always yields its key, while UD and HL smells yield only the roles that
	 * meet the given components. For example, with components {A} and an HL smell with
	 * in-dependencies {A, B}, out-dependencies {C} and centre D, only the inDep key is returned.
	 */
	private Set<String> getOverlapping(Set<? extends Component> affectedComponents, ArchitecturalSmell other) {
		Set<String> overlapping = new HashSet<>();

		if (other instanceof CDSmell || other instanceof GCSmell) {
			overlapping.add(other.getType() + "-" + other.getAffectedType());
		} else if (other instanceof UDSmell) {
			if (intersect(affectedComponents, ((UDSmell) other).getBadDependencies()))
				overlapping.add(other.getType() + "-badDep");
			if (affectedComponents.contains(((UDSmell) other).getCentre()))
				overlapping.add(other.getType() + "-center");
		} else if (other instanceof HLSmell) {
			if (intersect(affectedComponents, ((HLSmell) other).getInDependencies()))
				overlapping.add(String.join("-", other.getType(), other.getAffectedType().toString(), "inDep"));
			if (intersect(affectedComponents, ((HLSmell) other).getOutDependencies()))
				overlapping.add(String.join("-", other.getType(), other.getAffectedType().toString(), "outDep"));
			if (affectedComponents.contains(((HLSmell) other).getCentre()))
				overlapping.add(String.join("-", other.getType(), other.getAffectedType().toString(), "center"));
		}
		return overlapping;
	}

	/**
	 * Returns true when any element of b is in a, and false when b is empty.
	 */
	private boolean intersect(Set<?> a, Set<?> b) {
		return b.stream().anyMatch(a::contains);
	}
}
