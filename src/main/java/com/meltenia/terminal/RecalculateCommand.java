/*
 * Implements the "recalculate" subcommand. It reads versions from a folder of graphml files and
 * rebuilds each one as a copy with its smells and smell-characteristic variables stripped. It
 * attaches the copies to a project held in an in-memory H2 repository and runs the full analysis
 * again, with dependency-graph writing switched on so new graphml files land in the output folder.
 * The analysis exit status is mapped to a process exit code.
 */
package com.meltenia.terminal;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.analysis.AnalysisSummary;
import com.meltenia.analysis.Meltenia;
import com.meltenia.analysis.MelteniaFacade;
import com.meltenia.data.conf.Algorithms;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.project.Version;
import com.meltenia.persistence.EMFactories;
import com.meltenia.persistence.EMProjectRepository;
import com.meltenia.persistence.IProjectRepository;
import com.syncleus.ferma.AbstractElementFrame;

import java.nio.file.Path;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine;

@CommandLine.Command(
        name = "recalculate",
        description = "Recalculate smells and smell characteristics starting from a set of graphml files.",
        sortOptions = false,
        mixinStandardHelpOptions = true,
        requiredOptionMarker = '*',
        synopsisHeading = "",
        separator = " ")
public class RecalculateCommand implements Callable<Integer> {

    /**
     * This logger is used only to record a fatal exception from the analysis.
     */
    private static final Logger logger = LogManager.getLogger();

    @CommandLine.Option(names = "-o", description = "The output folder where to write the new graphml files.", required = true)
    public Path output;

    @CommandLine.Option(names = "-p", description = "The name of the project.", required = true)
    public String name;

    @CommandLine.Option(names = "--owner", description = "The owner of the project. Only needed when connecting to a multi-user " +
            "database.", required = false)
    public String owner;

    @CommandLine.Option(names = "-i", description = "The directory containing the graphml files", required = true)
    public Path inputFolder;

    @Override
    public Integer call() {
        // Versions are parsed with the same helper the import command uses, so the input folder
        // must follow that command's file layout.
        SortedSet<Version> versions = ImportToDatabaseCommand.parseVersions(inputFolder);

        // These are the names of all registered smell-characteristic algorithms; each name is used
        // as a variable key to delete from the graph.
        List<String> characteristics =
                Algorithms.getNamesFor(MelteniaStrategyAlgorithm.Type.SMELL_CHARACTERISTIC);
        // Each version is rebuilt from its id, index, date, tag and source paths, and its graph is
        // copied by a bytes round trip. The removals below therefore act on the copy, and the
        // TreeSet keeps the copies in Version's natural ordering.
        TreeSet<Version> clearedVersions = versions.stream()
                .map(v -> {
                    //copy the version
                    Version version = new Version(v.getVersionId(), v.getVersionIndex(),
                            v.getVersionDate());
                    version.setVersionTag(v.getVersionTag());
                    version.getDependencyGraph().fromBytes(v.getDependencyGraph().toBytes());
                    version.setRawSourceCodePaths(v.getRawSourceCodePaths());

                    //we want to clear the version of any smell and smell characteristic annotation
                    version.getDependencyGraph().getArchSmells().forEach(AbstractElementFrame::remove);
                    // Removing each characteristic key from the graph variables keeps stale
                    // characteristic values from surviving into the new output.
                    for (String key : characteristics) {
                        version.getDependencyGraph().getVariables().remove(key);
                    }
                    return version;
                })
                .collect(TreeSet::new, TreeSet::add, TreeSet::addAll);

        // The repository sits on an in-memory H2 database rather than a file or server database.
        IProjectRepository repository = new EMProjectRepository(EMFactories.createH2InMemoryEMFFactory().createEntityManager());
        MelteniaFacade meltenia = new Meltenia(repository);
        // If no project matches this owner and name, a blank Project is created; owner stays null
        // when --owner is omitted.
        Project project = meltenia.getRepository().findByName(owner, name)
                .orElseGet(Project::new);

        project.setName(name);
        project.setProjectLocations(new ProjectLocation(inputFolder));
        // The copies are added to any versions the project already has, not swapped in for them.
        project.getVersions().addAll(clearedVersions);
        project.getAnalysisConfiguration().getOutput().setOutputDirPath(output.toString());
        // Enabling graph writing is what makes the analysis emit the recalculated graphml files
        // into the -o folder.
        project.getAnalysisConfiguration().getOutput().setWriteDependencyGraph(true);

        try {
            AnalysisSummary summary = meltenia.analyse(project);
            repository.close();
            // COMPLETED and PARTIAL both give 0, FAILED gives 1, and any exception thrown by the
            // analysis gives 255.
            return switch (summary.getExitStatus()) {
                case COMPLETED, PARTIAL -> 0;
                case FAILED -> 1;
            };
        } catch (Exception e) {
            logger.fatal(e);
            e.printStackTrace();
            return 255;
        }
    }
}
