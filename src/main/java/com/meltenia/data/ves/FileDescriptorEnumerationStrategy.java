/*
 * Builds the version list from a file the user writes: each non-blank line becomes a Version,
 * undated lines take the date the VCS lists for that id, and ProjectVersions.of reconciles the
 * result with the project's stored versions. With the first-non-analysed flag set, only the first
 * listed version that is not yet successfully analysed is returned.
 */
package com.meltenia.data.ves;

import com.meltenia.data.conf.VersionEnumConfiguration;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.data.vcs.IVersionControlSystem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Lines {@code versionId[, versionIndex[, versionDate]]} of enumVersionsFile; a missing date is the VCS's or today. */
public class FileDescriptorEnumerationStrategy implements IVersionEnumerationStrategy {

    @Override
    public String getName() {
        return "FileDescriptor";
    }

    @Override
    public List<Version> enumerate(Project project, IVersionControlSystem vcs, VersionEnumConfiguration configuration) {
        List<String> lines;
        try {
            lines = Files.readAllLines(Path.of(configuration.getEnumVersionsFile()));
        } catch (IOException e) {
            // Rethrown unchecked, so enumerate keeps the interface's signature.
            throw new UncheckedIOException("Cannot read the versions file " + configuration.getEnumVersionsFile(), e);
        }
        // Ids the VCS lists twice keep their first date; without the merge function, toMap would
        // throw IllegalStateException on a duplicate key.
        Map<String, String> dates = vcs.getVersions().stream()
                .collect(Collectors.toMap(Version::getVersionId, Version::getVersionDate, (a, b) -> a));
        // Ids the project already holds come back as the project's own Version, so the index and
        // date on their line are not used. Example: " v2 , 5 " gives id v2 and index 5, with the
        // date looked up; a non-numeric index throws NumberFormatException, and a missing index of
        // 0 becomes the next free index.
        List<Version> listed = ProjectVersions.of(project, lines.stream().map(line -> line.trim().split("\\s*,\\s*"))
                .filter(fields -> !fields[0].isEmpty())
                .map(fields -> new Version(fields[0], fields.length > 1 ? Long.parseLong(fields[1]) : 0,
                        fields.length > 2 ? fields[2] : dates.getOrDefault(fields[0], LocalDate.now().toString())))
                .toList());
        // Gives an empty list when every listed version is already analysed.
        return configuration.isFirstNonAnalysedOnly()
                ? listed.stream().filter(version -> !version.isSuccessfullyAnalysed()).limit(1).toList() : listed;
    }
}
