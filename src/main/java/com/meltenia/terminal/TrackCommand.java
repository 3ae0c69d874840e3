/*
 * Implements the "track" subcommand, which follows architectural smells across a series of
 * versions stored as GraphML files. It first picks the component similarity scorer and version
 * control backend: a Git-backed diff scorer when a project directory is given, otherwise exact
 * matching with no VCS. Next it builds a Java project holding all versions and, in version order,
 * loads each graph, runs the tracker over the project and then drops the graph. Finally an output
 * manager writes an entity-tracking CSV and a temporal graph from the tracked project.
 */
package com.meltenia.terminal;

import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.project.Version;
import com.meltenia.data.vcs.GitVersionControlSystem;
import com.meltenia.data.vcs.IVersionControlSystem;
import com.meltenia.data.vcs.NoVersionControlSystem;
import com.meltenia.processors.outputengine.CSVOutputWriter;
import com.meltenia.processors.outputengine.EntityTrackingRecordGenerator;
import com.meltenia.processors.outputengine.GraphMLGraphWriter;
import com.meltenia.processors.outputengine.OutputDescriptor;
import com.meltenia.processors.outputengine.OutputManagerImpl;
import com.meltenia.processors.outputengine.TemporalGraphGenerator;
import com.meltenia.processors.trackingengine.DiffComponentSimilarityScorer;
import com.meltenia.processors.trackingengine.EntityTracker;
import com.meltenia.processors.trackingengine.ExactMatchComponentSimilarityScorer;
import com.meltenia.processors.trackingengine.JaccardSmellSimilarityScorer;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.javatuples.Pair;

import picocli.CommandLine;

@CommandLine.Command(name = "track",
        description = "Track architectural smells from a set of GraphML files.",
        sortOptions = false,
        requiredOptionMarker = '*',
        synopsisHeading = "",
        separator = " ")
public class TrackCommand implements Callable<Integer> {

    @CommandLine.Option(names = "-i",
            description = "The folder containing the GraphML files.",
            required = true)
    public Path graphMlFolder;

    @CommandLine.Option(names = "-p",
            description = "Project name.",
            required = true)
    public String projectName;

    /**
     * This is optional; when set, it switches tracking to Git diffs read from this directory.
     */
    @CommandLine.Option(names = "-d",
            description = "Project's root directory.")
    public Path projectDir;

    /**
     * The branch is used only together with -d, through the ProjectLocation handed to the Git
     * backend.
     */
    @CommandLine.Option(names = "-b",
            description = "The branch the versions belong to.")
    public String branch;

    @CommandLine.Option(names = "-o",
            description = "Output directory.",
            required = true)
    public Path outputDir;

    @Override
    public Integer call() throws Exception {
        // Each pair holds a Version and the GraphML file it came from, and the loop below visits
        // them in the set's sorted order.
        SortedSet<Pair<Version, Path>> pairs = CLIUtils.parseVersionsFromGraphMLs(graphMlFolder);
        EntityTracker tracker;
        IVersionControlSystem versionControlSystem;
        ProjectLocation projectLocation;

        // With a project directory, components are compared using diffs from the Git repository at
        // that directory and branch. Without one, only exact component matches count and the
        // versions get a NoVersionControlSystem over an empty location.
        if (projectDir != null) {
            tracker = new EntityTracker(
                    new JaccardSmellSimilarityScorer(),
                    new DiffComponentSimilarityScorer()
            );
            projectLocation = new ProjectLocation(projectDir.toString(), branch);
            versionControlSystem = new GitVersionControlSystem(projectLocation);
        } else {
            tracker = new EntityTracker(
                    new JaccardSmellSimilarityScorer(),
                    new ExactMatchComponentSimilarityScorer()
            );
            projectLocation = new ProjectLocation();
            versionControlSystem = new NoVersionControlSystem(projectLocation);
        }

        // The language is always set to JAVA, whatever the GraphML files describe.
        Project p = new Project(projectName, ProgrammingLanguage.JAVA, projectLocation);
        // The project holds every version up front, but their graphs are loaded one at a time in
        // the loop below.
        p.setVersions(pairs.stream()
                .map(Pair::getValue0)
                .collect(TreeSet::new, TreeSet::add, TreeSet::addAll));

        for (Pair<Version, Path> pair : pairs) {
            Version v = pair.getValue0();
            DependencyGraph g = v.getDependencyGraph();
            // The graph must be read from its file before the tracker runs, because the tracker
            // works from the version's dependency graph.
            g.readFromFile(pair.getValue1().toString());
            v.setVersionControlSystem(versionControlSystem);

            // The tracker is given the whole project rather than a single version. It runs before
            // lastVersionAnalysed is updated, so during this call the project still reports the
            // previous version's index.
            tracker.process(p);

            p.setLastVersionAnalysed(v.getVersionIndex());
            //we don't need the dependency graph anymore
            v.setDependencyGraph(null);
        }

        // All output goes into an "melteniaOutput" subfolder. For example, "-o out" gives
        // out/melteniaOutput/entity-tracking.csv and out/melteniaOutput/temporal-graph.graphml.
        outputDir = Paths.get(outputDir.toString(), "melteniaOutput");
        // Each descriptor ties a file name to a generator that builds records from the project and
        // a writer that fixes the file format.
        OutputDescriptor entityTrackingOutput = OutputDescriptor.singleStreamOutput(
                "entity-tracking.csv",
                new EntityTrackingRecordGenerator(),
                new CSVOutputWriter()
        );

        OutputDescriptor temporalGraphOutput = OutputDescriptor.singleStreamOutput(
                "temporal-graph.graphml",
                new TemporalGraphGenerator(),
                new GraphMLGraphWriter()
        );

        // These two descriptors are the only outputs written, and both go under the melteniaOutput
        // subfolder computed above.
        OutputManagerImpl outputManager = new OutputManagerImpl(
                List.of(entityTrackingOutput, temporalGraphOutput),
                List.of(),
                outputDir
        );

        // Output is produced only once every version has been tracked. The manager is closed
        // afterwards, and the command then returns 0.
        outputManager.processProjectOutput(p);
        outputManager.close();
        return 0;
    }
}
