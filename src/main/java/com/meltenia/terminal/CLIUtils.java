/*
 * Lists the regular files directly inside a folder, without recursion, whose names end in .graphml
 * in any letter case. It turns each name into a Version paired with its file, sorted by version.
 */
package com.meltenia.terminal;

import com.meltenia.data.project.Version;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.javatuples.Pair;

public class CLIUtils {
	public static SortedSet<Pair<Version, Path>> parseVersionsFromGraphMLs(Path graphMLfolder) throws IOException {

		Set<Path> graphMLs;
		try (Stream<Path> files = Files.list(graphMLfolder)) {
			graphMLs = files
				.filter(Files::isRegularFile)
				.filter(p -> p.toString().toLowerCase().endsWith(".graphml")).collect(Collectors.toSet());
		}
		// The TreeSet orders entries by Version's own ordering, so two files whose versions
		// compare equal keep only one entry.
		SortedSet<Pair<Version, Path>> versions = new TreeSet<>(Comparator.comparing(Pair::getValue0));

		for(Path file : graphMLs) {
			// Extract version number, id, and date from the file name
			String fileName = file.getFileName().toString();
			// For example, "dependency-graph-12_v1_D.graphml" becomes "12_v1_D", which splits into
			// index 12, id v1 and date part D.
			fileName = fileName.replaceAll("(dependency-graph-|\\.graphml)", "");
			String[] split = fileName.split("_");
			if(split.length == 3) {
				// Names with other than three parts are skipped, but a non-numeric first part
				// throws NumberFormatException out of the method.
				long versionIndex = Long.parseLong(split[0]);
				String versionId = split[1];
				String versionDate = split[2];
				versions.add(Pair.with(new Version(versionId, versionIndex, versionDate), file));
			} // Else skip this file
		}
		return versions;
	}
}
