/*
 * Drives a project's analysis across its versions. The public analyse picks the versions not yet
 * analysed. Only when none are left does it ask the configured enumeration strategy for new ones.
 * It then visits them through the private analyse, which loads or parses the dependency graph,
 * runs the configured smell detectors and then every smell-characteristic algorithm, runs the
 * tracker over the project, writes outputs and saves the project. The version-control handle and
 * the output manager are shared by all versions and released in a finally block, and the result is
 * COMPLETED, PARTIAL or FAILED depending on how many versions succeeded and on the fail-on-error
 * setting.
 */
package com.meltenia.analysis;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm.Type;
import com.meltenia.analysis.AnalysisSummary.ExitStatus;
import com.meltenia.data.conf.Algorithms;
import com.meltenia.data.conf.AnalysisConfiguration;
import com.meltenia.data.graphs.depend.DependencyGraph;
import com.meltenia.data.paths.ISourcePathScanner;
import com.meltenia.data.paths.MultiRangeSourcePathScanner;
import com.meltenia.data.paths.RangeSourcePathScanner;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.Version;
import com.meltenia.data.vcs.IVersionControlSystem;
import com.meltenia.data.ves.IVersionEnumerationStrategy;
import com.meltenia.inject.OutputModule;
import com.meltenia.inject.ParsersModule;
import com.meltenia.parser.ISourceCodeParser;
import com.meltenia.persistence.IProjectRepository;
import com.meltenia.processors.outputengine.OutputManager;
import com.meltenia.processors.smells.IGraphProcessor;
import com.meltenia.processors.trackingengine.TrackerProcessor;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

import lombok.Getter;

/**
 * Runs the analysis of a project: for each version to analyse, parse, detect smells, compute
 * their characteristics, track them and write the outputs.
 */
public class Meltenia implements MelteniaFacade {

    private static final Logger logger = LogManager.getLogger(Meltenia.class);

    @Getter
    private final IProjectRepository repository;

    public Meltenia(IProjectRepository repository) {
        this.repository = repository;
    }

    /**
     * Also sets the log4j root logger level, which changes logging for the whole process and not
     * only for this instance.
     */
    public Meltenia(IProjectRepository repository, Level level) {
        this(repository);
        Configurator.setRootLevel(level);
    }

    @Override
    public void save(Project project) {
        repository.save(project);
    }

    @Override
    public AnalysisSummary analyse(Project project) {
        AnalysisConfiguration configuration = project.getAnalysisConfiguration();
        // The version-control handle works on the first project location only; get(0) throws if
        // the project has no locations.
        IVersionControlSystem vcs = configuration.getVersionEnum().getVcs()
                .create(project.getProjectLocations().get(0), configuration.getVersionEnum().isForceGitCheckout());
        // Versions already marked successful are skipped, so a rerun resumes with whatever an
        // earlier run left unfinished.
        List<Version> versions = project.getVersions().stream().filter(v -> !v.isSuccessfullyAnalysed()).toList();
        // The enumerator is consulted only when no unanalysed version remains, including when the
        // project has no versions yet; its unanalysed results are appended to the project's own
        // list.
        if (versions.isEmpty()) {
            // Algorithms.create throws for an unknown name, and a name registered under another
            // type makes this cast fail.
            IVersionEnumerationStrategy enumerator = (IVersionEnumerationStrategy) Algorithms.create(
                    configuration.getVersionEnum().getVersionEnumerator());
            versions = enumerator.enumerate(project, vcs, configuration.getVersionEnum()).stream()
                    .filter(v -> !v.isSuccessfullyAnalysed()).toList();
            project.getVersions().addAll(versions);
        }
        logger.info("Analysing {} versions of {}", versions.size(), project.getName());

        // One injector per run builds the parser and output components from the parser and output
        // sections of the configuration.
        Injector injector = Guice.createInjector(new ParsersModule(configuration.getParser()),
                new OutputModule(configuration.getOutput()));
        OutputManager output = injector.getInstance(OutputManager.class);
        int analysed = 0;
        try {
            // A TreeSet visits versions in Version's natural order and keeps only one of any
            // versions that compare equal.
            for (Version version : new TreeSet<>(versions)) {
                try {
                    analyse(project, version, vcs, injector, output);
                    analysed++;
                } catch (RuntimeException e) {
                    logger.error("Cannot analyse version {}: {}", version.toVersionString(), e.getMessage());
                    logger.debug(e);
                    version.setDependencyGraph(null);
                    if (configuration.isFailOnError()) {
                        return new AnalysisSummary(ExitStatus.FAILED);
                    }
                }
            }
            // Project-level output is written only when the loop ends without an early FAILED
            // return.
            output.processProjectOutput(project);
        } finally {
            // Runs on every exit, including the early FAILED return and any exception escaping the
            // loop.
            vcs.restore();
            output.close();
        }
        // Example: 0 of 3 versions analysed gives FAILED, 2 of 3 PARTIAL, 3 of 3 COMPLETED; an
        // empty list gives COMPLETED because 0 equals its size.
        if (analysed == 0 && !versions.isEmpty()) {
            return new AnalysisSummary(ExitStatus.FAILED);
        }
        return new AnalysisSummary(analysed == versions.size() ? ExitStatus.COMPLETED : ExitStatus.PARTIAL);
    }

    /**
     * Handles one version end to end; any RuntimeException here is caught per version by the
     * caller.
     */
    private void analyse(Project project, Version version, IVersionControlSystem vcs, Injector injector,
                         OutputManager output) {
        AnalysisConfiguration configuration = project.getAnalysisConfiguration();
        logger.info("Analysing version {}", version.toVersionString());
        // A graph already held by the version is reused; otherwise the repository's stored graph
        // is loaded if one exists.
        if (!version.hasDependencyGraph()) {
            repository.loadDependencyGraph(version).ifPresent(version::setDependencyGraph);
        }
        // An empty graph means nothing usable was stored, so the version is checked out first and
        // then parsed from the working copy that checkout prepares.
        if (version.getDependencyGraph().isEmpty()) {
            vcs.checkout(version);
            version.setVersionControlSystem(vcs);
            version.setDependencyGraph(parse(project, version, injector.getInstance(ISourceCodeParser.class)));
        }
        DependencyGraph graph = version.getDependencyGraph();
        // Configured detectors run first in their listed order, followed by every registered
        // characteristic algorithm in registry order, so characteristics run on a graph that
        // already holds the detected smells.
        List<String> processors = new ArrayList<>(configuration.getDetectors().getSmellDetectors());
        processors.addAll(Algorithms.getNamesFor(Type.SMELL_CHARACTERISTIC));
        // Each name is created fresh and cast to a graph processor; after all of them the
        // configured tracker processes the whole project rather than this graph alone.
        processors.forEach(name -> ((IGraphProcessor) Algorithms.create(name)).process(graph));
        ((TrackerProcessor) Algorithms.create(configuration.getTracker().getTracker())).process(project);
        output.processVersionOutput(project, version);
        // The version is marked done and the project saved before the graph is released, so a
        // later failing version does not undo this one.
        version.setSuccessfullyAnalysed(true);
        project.setLastVersionAnalysed(version.getVersionIndex());
        repository.save(project);
        // Dropping the graph after saving means graphs are not held from one version to the next.
        version.setDependencyGraph(null);
    }

    /**
     * Asks the scanner for source folders under every project location, lists files with the
     * language's extensions under each folder, records the folders on the version and passes every
     * file to the parser.
     */
    private DependencyGraph parse(Project project, Version version, ISourceCodeParser parser) {
        ISourcePathScanner scanner = getScanner(project, version);
        Set<String> extensions = project.getProgrammingLanguage().getSourceFileExtensionsProvider()
                .getSourceCodeFileExtensions();
        List<Path> sourceFolders = new ArrayList<>();
        List<Path> files = new ArrayList<>();
        for (Path location : project.getProjectLocationPaths()) {
            for (Path folder : scanner.scan(location)) {
                sourceFolders.add(folder);
                files.addAll(scanner.getFileWalker().listFiles(folder, extensions));
            }
        }
        // Example: folders /p/src and /p/lib are stored as "/p/src,/p/lib".
        version.setRawSourceCodePaths(sourceFolders.stream().map(Path::toString).collect(Collectors.joining(",")));
        logger.info("Parsing {} files", files.size());
        return parser.parse(project.getProjectLocationPaths(), files);
    }

    private ISourcePathScanner getScanner(Project project, Version version) {
        String yaml = project.getAnalysisConfiguration().getParser().getSourcePathScannerYAML();
        // With no filter text every folder is scanned by a plain range scanner; otherwise the YAML
        // filters are narrowed to the version's date.
        if (yaml == null || yaml.isBlank()) {
            return new RangeSourcePathScanner();
        }
        try {
            return MultiRangeSourcePathScanner.fromYAML(yaml).forDate(version.getVersionDate());
        } catch (IOException e) {
            throw new IllegalArgumentException("Malformed source path filters: " + e.getMessage(), e);
        }
    }
}
