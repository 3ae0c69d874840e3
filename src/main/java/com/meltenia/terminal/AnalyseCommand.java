/*
 * Defines the analyse subcommand, which builds a Meltenia analyser over a JPA project repository,
 * loads the stored project named by the owner id and name options or starts a new one, overlays
 * the remaining options onto it and runs the analysis. The persistence options pick an H2 file
 * database when a path is given, otherwise PostgreSQL when a database connection is requested, and
 * an in-memory H2 database in every other case. The static helpers are package-visible so the
 * graph-based subcommand, which extends this class, reuses the same repository setup and exit-code
 * mapping.
 */
package com.meltenia.terminal;

import com.meltenia.analysis.AnalysisSummary;
import com.meltenia.analysis.Meltenia;
import com.meltenia.data.project.Project;
import com.meltenia.persistence.EMFactories;
import com.meltenia.persistence.EMProjectRepository;
import com.meltenia.terminal.Options.PersistenceOpt;

import java.util.concurrent.Callable;

import javax.persistence.EntityManagerFactory;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "analyse",
        mixinStandardHelpOptions = true,
        description = "Analyse a project.",
        sortOptions = false,
        synopsisHeading = "",
        requiredOptionMarker = '*',
        separator = " ",
        aliases = "analyze",
        customSynopsis = {
                "Usage:   meltenia analyse [OPTIONS ...] [configKey=value ...] \n   or:   meltenia analyse descriptor < file>",
        })
public class AnalyseCommand implements Callable<Integer> {

    @ArgGroup(exclusive = false, order = -1)
    Options options = new Options();

    @Option(names = "--log", description = "Set the logging level (ALL, TRACE, DEBUG, INFO, ERROR, FATAL, WARN, OFF).")
    public String level = "INFO";


    private static final Logger logger = LogManager.getLogger(AnalyseCommand.class);

    @Override
    public Integer call() throws Exception {
        Meltenia meltenia = getMeltenia(options.persistence, level);
        options.prOpt.mergeTo(new Project());
        // A project found in the repository keeps its stored state, and an empty Project is used
        // when none matches.
        Project project = meltenia.getRepository().findByName(options.prOpt.ownerId, options.prOpt.name)
                                    .orElseGet(Project::new);
        // Options are merged after the lookup, so values given on the command line take precedence
        // over the stored ones.
        options.mergeTo(project);
        return analyse(meltenia, project);
    }


    // Maps the analysis outcome to a process exit code: PARTIAL and COMPLETED give 0 and FAILED
    // gives 1. The switch has no default, so it covers every status constant. Any exception from
    // the analysis or from closing the repository gives 255.
    static Integer analyse(Meltenia meltenia, Project project) {
        Integer retCode;
        try {
            AnalysisSummary summary = meltenia.analyse(project);
            meltenia.getRepository().close();
            retCode = switch(summary.getExitStatus()) {
                case PARTIAL, COMPLETED -> 0;
                case FAILED -> 1;
            };
        } catch (Exception e) {
            logger.fatal(e);
            e.printStackTrace();
            retCode = 255;
        }
        return retCode;
    }


    // A string that is not a known level name falls back to INFO, so "--log verbose" runs at INFO.
    private static Level getLoggingLevel(String levelStr) {
        return Level.toLevel(levelStr, Level.INFO);
    }


    // A null option group also gets the in-memory H2 factory. When connecting, a file path wins
    // over the URL, and the username and password are used only for PostgreSQL.
    static EntityManagerFactory getEntityManagerFactory(PersistenceOpt persistenceOpt) {
        EntityManagerFactory emf;
        if (persistenceOpt != null && persistenceOpt.connectToDB()) {
            if(persistenceOpt.connection.path != null) {
                logger.info("Using file database from {}.", persistenceOpt.connection.path);
                emf = EMFactories.createH2ServerFileEMFactory(persistenceOpt.connection.path);
            } else {
                emf = EMFactories.createPostgresSQLServerEMFFactory(persistenceOpt.connection.url, persistenceOpt.username, persistenceOpt.password);
            }
        } else {
            logger.info("Using in-memory database.");
            emf = EMFactories.createH2InMemoryEMFFactory();
        }
        return emf;
    }


    // Each call creates a new factory and a single EntityManager, which the repository wraps for
    // the whole run.
    static Meltenia getMeltenia(PersistenceOpt persistenceOpt, String level) {
        EMProjectRepository repository = new EMProjectRepository(getEntityManagerFactory(persistenceOpt).createEntityManager());
        return new Meltenia(repository, getLoggingLevel(level));
    }
}
