/*
 * Looks up a stored project by owner and name, loads its saved graphs from the database and writes
 * them out through the output engine. The command opens an entity manager for either an H2 file or
 * a PostgreSQL server and wraps it in a repository. It merges the project's stored analysis
 * configuration with command-line key=value pairs, then points the output at the chosen folder and
 * file-name format. The project-level temporal graph is exported first, then each version's
 * dependency graph in turn, after which the output manager and the repository are closed. Exit
 * code 0 means success; 1 means no connection was given or the project was not found.
 */
package com.meltenia.terminal;

import com.meltenia.analysis.Meltenia;
import com.meltenia.data.conf.AnalysisConfiguration;
import com.meltenia.data.conf.ConfigUtils;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.graphs.temporal.TemporalGraph;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.inject.OutputModule;
import com.meltenia.persistence.EMFactories;
import com.meltenia.persistence.EMProjectRepository;
import com.meltenia.processors.outputengine.OutputManager;
import com.meltenia.terminal.Options.PersistenceOpt;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.Callable;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "export",
        description = "Export dependency graphs and CSV files for a project.",
        sortOptions = false,
        synopsisHeading = "",
        requiredOptionMarker = '*',
        separator = " ")
public class ExportFromDatabaseCommand implements Callable<Integer> {
    private static final Logger logger = LogManager.getLogger();

    /**
     * Required; together with the optional owner it selects the stored project, and when no
     * project matches, the names of all stored projects are printed instead.
     */
    @Option(names = "-p",
            description = "The name of the project.",
            required = true)
    public String name;
    @Option(names = "--owner",
            description = "The owner of the project. Only needed when connecting to a multi-user database.",
            required = false)
    public String owner;

    @Option(names = "-o",
            description = "Where to write the graphml files.",
            required = true)
    public Path outputFolder;

    /**
     * Copied into the merged output configuration, so it replaces whatever file-name format the
     * stored configuration held.
     */
    @Option(names = "-f",
            description = "GraphML file name format.",
            required = false)
    public String nameFormat = "dependency-graph-%d_%s.graphml";

    @ArgGroup(exclusive = false, multiplicity = "1", heading = "%nData persistence options:%n")
    public PersistenceOpt persistenceOpt;

    /**
     * Free key=value pairs that are merged over the project's stored configuration before any
     * output starts.
     */
    @Parameters(arity = "0..*",
            paramLabel = "configKey=value",
            defaultValue = "",
            description = "CSV output. Check the options command for the list of keys.")
    public String[] configKeys = {};

    @Override
    public Integer call() throws Exception {
        // When connectToDB reports no usable connection, the command logs an error and returns 1
        // without touching any database.
        if (persistenceOpt.connectToDB()) {

            EntityManager em;
            // An H2 file path takes precedence; the PostgreSQL URL, username and password are used
            // only when no path was given.
            if (persistenceOpt.connection.path != null) {
                em = EMFactories.createH2ServerFileEMFactory(persistenceOpt.connection.path)
                        .createEntityManager();
            } else {
                em = EMFactories.createPostgresSQLServerEMFFactory(persistenceOpt.connection.url,
                                persistenceOpt.username,
                                persistenceOpt.password)
                        .createEntityManager();
            }

            Meltenia meltenia = new Meltenia(new EMProjectRepository(em));
            Optional<Project> pOpt = meltenia.getRepository().findByName(owner, name);
            if (pOpt.isEmpty()) {
                logger.error("Could not find the project with the given name: {}", name);
                logger.info("Available projects: ");
                System.out.println(meltenia.getRepository().findAll().stream().map(Project::getName).toList());
                return 1;
            }

            Project project = pOpt.get();

            // The command-line keys are merged first, so the folder and format set on the next two
            // lines win over any output keys given both ways.
            AnalysisConfiguration merged = ConfigUtils.merge(project.getAnalysisConfiguration(), configKeys);
            merged.getOutput().setOutputDirPath(outputFolder.toString());
            merged.getOutput().setDependencyGraphFileNameFormat(nameFormat);

            // The injector is built from the merged output settings, so every change to them has
            // to happen before this point to reach the module.
            Injector injector = Guice.createInjector(
                    new OutputModule(merged.getOutput())
            );

            OutputManager outputManager = injector.getInstance(OutputManager.class);

            // The temporal graph is attached to the project before project-level output runs; when
            // none is stored, project-level output is skipped and only the versions are exported.
            Optional<TemporalGraph> temporalGraph = meltenia.getRepository().loadTemporalGraph(project);
            if (temporalGraph.isPresent()) {
                logger.info("Exporting project");
                project.setTemporalGraph(temporalGraph.get());
                outputManager.processProjectOutput(project);
            }

            logger.info("Exporting {} versions to '{}'",
                    project.getVersions().size(),
                    merged.getOutput().getOutputDirPath());
            for (Version version : project.getVersions()) {
                // Graphs are loaded one version at a time; a version without a stored graph is
                // logged as a warning and skipped rather than ending the export.
                Optional<DependencyGraph> dependencyGraph = meltenia.getRepository().loadDependencyGraph(version);
                if (dependencyGraph.isPresent()) {

                    version.setDependencyGraph(dependencyGraph.get());

                    logger.info("Exporting version {}", version.toVersionString());

                    outputManager.processVersionOutput(project, version);
                } else {
                    logger.warn("Could not load graph of version {}", version.toVersionString());
                }
                // The reference is cleared after each version, whether or not loading worked, so
                // the project never holds every loaded graph at once.
                version.setDependencyGraph(null);
            }

            // The output manager is closed before the repository, and only once all project and
            // version output has been produced.
            outputManager.close();
            meltenia.getRepository().close();

            logger.info("Completed.");
        } else {
            logger.error("Please provide at least one JDBC connection.");
            return 1;
        }

        return 0;
    }
}
