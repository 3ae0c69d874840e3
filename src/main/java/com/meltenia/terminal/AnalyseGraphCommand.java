/*
 * Defines a subcommand that analyses a project from a dependency graph read from a file rather
 * than from sources. It resolves the project the same way as the analyse command, then picks the
 * version whose id matches or creates one right after the last analysed index. It loads the graph
 * into that version, removes previously detected smells and graph variables, and rebases component
 * file paths on the project's first location. It then hands the project to the shared analyse
 * routine for the exit code.
 */
package com.meltenia.terminal;

import com.meltenia.analysis.Meltenia;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.project.Version;
import com.syncleus.ferma.AbstractElementFrame;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "analyse-graph",
        mixinStandardHelpOptions = true,
        description = "Analyse a project starting from its parsed dependency graph.",
        sortOptions = false,
        synopsisHeading = "",
        requiredOptionMarker = '*',
        separator = " ",
        aliases = "analyze-graph",
        customSynopsis = {
                "Usage:   meltenia analyse-graph --graph-file < file> --version-id <id> <meltenia analyse args>",
        })
public class AnalyseGraphCommand extends AnalyseCommand {

    private static final Logger logger = LogManager.getLogger(AnalyseGraphCommand.class);

    @Option(names = {"--graphFile"}, required = true, description = "The dependency graph of the version to analyse.")
    public Path graphFile;

    @Option(names = {"--versionId"}, required = true, description = "The version id (tag, sha, or uuid) of the version the graph belongs to.")
    public String versionId;


    @Override
    public Integer call() throws Exception {
        Meltenia meltenia = AnalyseCommand.getMeltenia(options.persistence, level);
        options.prOpt.mergeTo(new Project());
        Project project = meltenia.getRepository().findByName(options.prOpt.ownerId, options.prOpt.name)
                                    .orElseGet(Project::new);

        options.mergeTo(project);
        Version version = project.getVersions().stream()
                                            .filter(v -> v.getVersionId().equals(versionId)).findFirst().orElseGet(() -> {
            logger.info("Provided version id not found in project, creating ad-hoc version object to use for analysis.");
            // For example, if the last analysed index is 4, the ad-hoc version gets index 5.
            return new Version(versionId, project.getLastAnalysedVersionIndex()+1L);
        });
        version.setSuccessfullyAnalysed(false);
        DependencyGraph dependencyGraph = version.getDependencyGraph();
        dependencyGraph.readFromFile(graphFile.toString());
        // An empty graph stops the run with 255, the same code the shared routine uses for an
        // exception, and the repository is closed first.
        if(dependencyGraph.isEmpty()) {
            logger.error("Could not analyse empty graph file");
            meltenia.getRepository().close();
            return 255;
        }
        // Stored smells and variables are removed so the new analysis starts from the bare
        // dependency structure instead of adding to results saved in the file.
        dependencyGraph.getArchSmells().forEach(AbstractElementFrame::remove);
        for(String key : dependencyGraph.getVariables().keys()) {
            logger.debug("Deleting graph variable: {}", key);
            dependencyGraph.getVariables().remove(key);
        }
        // Convert the relative paths given by graphML to full paths
        ProjectLocation projectLocation = project.getProjectLocations().stream().findFirst().orElseThrow();
        // For example, a location of /repo and a relative path of src/A.java give
        // /repo/src/A.java. If the project has no location, orElseThrow raises
        // NoSuchElementException before any path is rewritten.
        dependencyGraph.getAllComponents().forEach(u -> u.setRealFilePath(
                Paths.get(projectLocation.getLocation().toString(), u.getRelativeFilePath()).toString()
        ));
        dependencyGraph.setDirty();
        project.getVersions().add(version);
        return analyse(meltenia, project);
    }
}
