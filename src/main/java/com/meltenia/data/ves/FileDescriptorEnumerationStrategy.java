package com.meltenia.data.ves;

import com.meltenia.data.conf.VersionEnumConfiguration;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.data.vcs.IVersionControlSystem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The versions listed in enumVersionsFile, one a line as {@code versionId[, versionIndex[, versionDate]]}.
 * A missing index comes after the greatest one; a missing date is the VCS version's, else today. With
 * firstNonAnalysedOnly, only the first version not yet successfully analysed.
 */
public class FileDescriptorEnumerationStrategy implements IVersionEnumerationStrategy {

    @Override
    public String getName() {
        return "FileDescriptor";
    }

    @Override
    public List<Version> enumerate(Project project, IVersionControlSystem vcs, VersionEnumConfiguration configuration) {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(configuration.getEnumVersionsFile()));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the versions file " + configuration.getEnumVersionsFile(), e);
        }
        ProjectVersions versions = new ProjectVersions(project);
        Map<String, String> dates = vcs.getVersions().stream()
                .collect(Collectors.toMap(Version::getVersionId, Version::getVersionDate, (a, b) -> a));
        List<Version> listed = new ArrayList<>();
        for (String line : lines) {
            String[] fields = line.trim().split("\\s*,\\s*");
            if (fields[0].isEmpty()) {
                continue;
            }
            String date = fields.length > 2 ? fields[2] : dates.getOrDefault(fields[0], LocalDate.now().toString());
            Version version = versions.get(fields[0], fields.length > 1 ? Long.parseLong(fields[1]) : 0, date);
            if (!configuration.isFirstNonAnalysedOnly()) {
                listed.add(version);
            } else if (!version.isSuccessfullyAnalysed()) {
                return List.of(version);
            }
        }
        return listed;
    }
}
