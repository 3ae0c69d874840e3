/*
 * Reads dependency graphs from GraphML files in a folder and saves them as versions of a named
 * project in the database. parseVersions turns each matching file name into a Version with an
 * index, id and date, and loads the file's graph into it. call then finds the project by owner and
 * name or creates a new one, appends the parsed versions, saves the project and closes the
 * repository. The exit code is 0 only when at least one version was parsed and saved.
 */
package com.meltenia.terminal;

import com.meltenia.analysis.Meltenia;
import com.meltenia.analysis.MelteniaFacade;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.persistence.EMProjectRepository;
import com.meltenia.persistence.IProjectRepository;
import com.meltenia.terminal.Options.PersistenceOpt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "import",
        description = "Import dependency graphs into a project.",
        sortOptions = false,
        synopsisHeading = "",
        requiredOptionMarker = '*',
        separator = " ")
public class ImportToDatabaseCommand implements Callable<Integer> {
    private static final Logger logger = LogManager.getLogger();

    @Option(names = "-p",
            description = "The name of the project.",
            required = true)
    public String name;
    @Option(names = "--owner",
            description = "The owner of the project. Only needed when connecting to a multi-user database.",
            required = false)
    public String owner;

    /**
     * Only regular files directly in this folder whose names end in .graphml, in any letter case,
     * are considered; subfolders are not searched.
     */
    @Option(names = "-i",
            description = "The directory containing the graphml files",
            required = true)
    public Path inputFolder;

    @ArgGroup(exclusive = false, multiplicity = "1", heading = "%nData persistence options:%n")
    public PersistenceOpt persistenceOpt;

    @Override
    public Integer call() throws Exception {

        if (persistenceOpt.connectToDB()) {

            // Files are parsed before any database connection is opened, so an empty or unreadable
            // folder returns 1 without connecting.
            SortedSet<Version> versions = parseVersions(inputFolder);
            logger.info("Identified {} versions from {}", versions.size(), inputFolder);
            if (versions.size() > 0) {
                versions.forEach(v -> System.out.println(v.toVersionString()));

                IProjectRepository projectRepository = new EMProjectRepository(AnalyseCommand.getEntityManagerFactory(persistenceOpt)
                        .createEntityManager());
                MelteniaFacade meltenia = new Meltenia(projectRepository);

                // An existing project keeps its other data and gains the parsed versions, while a
                // missing one starts empty; the name is set either way so that a new project gets
                // one.
                Project project = meltenia.getRepository().findByName(owner, name).orElseGet(Project::new);
                project.setName(name);
                project.getVersions().addAll(versions);

                logger.info("Saving project {} to database.", name);
                meltenia.save(project);
                // The repository is closed right after saving, since nothing uses it afterwards.
                projectRepository.close();

                return 0;
            }
        } else {
            logger.error("Please provide a connection to a database.");
        }

        // Reached both when no connection was given and when the folder yielded no versions.
        return 1;
    }

    /**
     * Parse the versions in the given folder.
     * @param inputFolder
     *          The input folder.
     * @return
     *          A sorted set of {@link Version}.
     */
    public static SortedSet<Version> parseVersions(Path inputFolder) {
        // A path that is not a directory, or an IOException while listing, yields an empty set;
        // the exception is only printed.
        if (Files.isDirectory(inputFolder)) {
            try (Stream<Path> files = Files.list(inputFolder)) {
                return files
                        .filter(file -> Files.isRegularFile(file))
                        .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".graphml"))
                        .map(p -> {
                            Version v = new Version();
                            String name = p.getFileName().toString();
                            // The separator regex matches dep-graph- or dependency-graph-, any -
                            // or _, and the .graphml suffix. For dependency-graph-3_abc.graphml
                            // the split gives "", "3", "abc", because the leading match leaves an
                            // empty first element and the trailing empty one is dropped. The
                            // result is index 3, id abc and the current time as the date.
                            String[] versionString = name.split("(dep(endency)?-graph-|[-_]|\\.graphml)");

                            // Names that split into fewer than three parts map to null and are
                            // filtered out. A non-numeric second part makes parseLong throw
                            // NumberFormatException out of this method. A fourth part becomes the
                            // date, and five or more parts also fall back to the current time.
                            if (versionString.length > 2) {
                                v.setVersionIndex(Long.parseLong(versionString[1]));
                                v.setVersionId(versionString[2]);
                                if (versionString.length == 4) {
                                    v.setVersionDate(versionString[3]);
                                } else {
                                    v.setVersionDate(DateTime.now().toString());
                                }
                                v.getDependencyGraph().readFromFile(p.toString());
                                return v;
                            } else {
                                return null;
                            }
                        })
                        .filter(Objects::nonNull)
                        .collect(TreeSet::new, Set::add, Set::addAll);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new TreeSet<>();
    }
}
