/*
 * Defines the picocli option groups used by analysis commands and copies the parsed values into a
 * Project and its AnalysisConfiguration. Options.mergeTo fills in the project first, then the
 * analysis and detector settings, and last merges the free key=value pairs, storing the result
 * back on the project. Each nested group has its own mergeTo that writes only its own settings.
 * PersistenceOpt and ConnectionStringOpt hold database connection choices, and nothing here merges
 * them.
 */
package com.meltenia.terminal;

import com.meltenia.algorithms.MelteniaStrategyAlgorithm;
import com.meltenia.data.conf.Algorithms;
import com.meltenia.data.conf.AnalysisConfiguration;
import com.meltenia.data.conf.ConfigUtils;
import com.meltenia.data.project.ProgrammingLanguage;
import com.meltenia.data.project.Project;
import com.meltenia.data.project.ProjectLocation;
import com.meltenia.data.vcs.VersionControlSystems;
import com.meltenia.data.ves.FileDescriptorEnumerationStrategy;
import com.meltenia.data.ves.LastVersionEnumerationStrategy;
import com.meltenia.data.ves.StartEndDateEnumerationStrategy;
import com.meltenia.processors.trackingengine.EntityTracker;
import com.meltenia.processors.trackingengine.NOPTracker;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import picocli.CommandLine;

class Options {
    /**
     * Multiplicity 1 makes the project and analysis groups mandatory, while the detector and
     * persistence groups below are optional (0..1).
     */
    @CommandLine.ArgGroup(exclusive = false, multiplicity = "1", order = -5, heading = "%nInput project options:%n")
    public ProjectOpt prOpt = new ProjectOpt();

    @CommandLine.ArgGroup(exclusive = false, multiplicity = "1", order = -4, heading = "%nAnalysis options:%n")
    public AnalysisOpt analysis = new AnalysisOpt();

    @CommandLine.ArgGroup(exclusive = false, multiplicity = "0..1", order = -3, heading = "%nSmell detection options:%n")
    public SmellDetectorsOpt detectors = new SmellDetectorsOpt();

    @CommandLine.ArgGroup(exclusive = false, multiplicity = "0..1", order = -2, heading = "%nData persistence options:%n")
    public PersistenceOpt persistence = new PersistenceOpt();

    /**
     * Free settings without a dedicated option, handed to ConfigUtils.merge in mergeTo.
     */
    @CommandLine.Parameters(arity = "0..*", paramLabel = "configKey=value", defaultValue = "",
            description = "Configuration key-value pairs for keys that do not have a dedicated CLI argument. Check the options command for the list of keys.")
    public String[] configKeys = new String[0];

    /**
     * Project options go first because the analysis configuration is taken from the project
     * afterwards; the key=value pairs are merged only after every dedicated option has been
     * applied, and the merged configuration replaces the project's.
     */
    public void mergeTo(Project p) {
        prOpt.mergeTo(p);
        AnalysisConfiguration ac = p.getAnalysisConfiguration();

        analysis.mergeTo(ac);
        detectors.mergeTo(ac);

        AnalysisConfiguration merged = ConfigUtils.merge(ac, this.configKeys);
        p.setAnalysisConfiguration(merged);
    }

    /**
     * Input-project options; mergeTo sets owner, language, locations, name, and the remote and
     * branch of each location.
     */
    public static class ProjectOpt {
        @CommandLine.Option(names = { "-p", "--projectName" }, required = false,
                description = "The name of the project to use when saving this project.")
        public String name;

        @CommandLine.Option(names = { "-i", "--inputDirs" }, required = true,
                description = "The project location on the file system. Use ',' to indicate multiple locations. This is not intended to indicate source directories, use -f for that.")
        public String homeDirs;

        @CommandLine.Option(names = "--remote", required = false,
                description = "A URL to the remote git repository of this project.")
        public String remoteURL;

        @CommandLine.Option(names = { "-l", "--language" }, required = true,
                description = "The programming language of the input project. (java, cpp, c, python, etc.)")
        public ProgrammingLanguage programmingLanguage = null;

        @CommandLine.Option(names = "--branch", description = "The branch to use for the evolution analysis.")
        public String branch = null;

        /**
         * Always written to the project, so without --owner the owner id is an empty string.
         */
        @CommandLine.Option(names = "--owner",
                description = "The id of the project's owner. Only needed when connecting to a database containing projects from multiple users.")
        public String ownerId = "";

        public void mergeTo(Project p) {
            p.setOwnerId(ownerId);
            p.setProgrammingLanguage(programmingLanguage);

            List<ProjectLocation> projectLocations = p.getProjectLocations();

            // Locations from -i are added only when the project has none yet, each made absolute
            // first; locations already on the project take precedence over -i.
            if (projectLocations.isEmpty()) {
                ConfigUtils.decodeString(homeDirs).stream().map(Paths::get).map(Path::toAbsolutePath)
                        .map(ProjectLocation::new).forEach(projectLocations::add);
            }

            // Without -p the name is the last path element of the first location, so
            // /work/repos/app gives "app"; with no location this throws IllegalStateException. The
            // derived name is kept in the field, so later calls reuse it.
            if (name == null) {
                name = projectLocations.stream().findFirst().map(l -> l.getLocation().getFileName().toString())
                        .orElseThrow(() -> new IllegalStateException(
                                "Cannot determine project's name if no location is provided."));
            }

            p.setName(name);

            // Every decoded remote must parse as a URL; a malformed one aborts the merge with an
            // IllegalArgumentException that names it.
            List<URL> remotes = ConfigUtils.decodeString(remoteURL).stream().map(u -> {
                try {
                    return new URL(u);
                } catch (MalformedURLException e) {
                    throw new IllegalArgumentException("Malformed remote URL: " + u, e);
                }
            }).toList();

            ArrayList<String> branches = new ArrayList<>(ConfigUtils.decodeString(branch));

            // Remotes and branches are matched to locations by position. Extra values are ignored,
            // and a missing value leaves that location unchanged. For example, with three
            // locations, one remote and two branches, location 0 gets both, location 1 only a
            // branch, and location 2 neither.
            for (int i = 0; i < projectLocations.size(); i++) {
                if (i < remotes.size()) {
                    projectLocations.get(i).setRemoteLocation(remotes.get(i));
                }

                if (i < branches.size()) {
                    projectLocations.get(i).setBranch(branches.get(i));
                }
            }
        }
    }

    /**
     * Analysis options; mergeTo copies them into the error policy, version enumeration, parser,
     * tracker and output sections of an AnalysisConfiguration.
     */
    public static class AnalysisOpt {
        @CommandLine.Option(names = { "-o", "--outputDir", "--out" }, required = true,
                description = "The output directory where to write the results.")
        public String outputDir = null;

        @CommandLine.Option(names = { "-e", "--evo", "--evolution" },
                description = "Activates the evolution analysis to analyse multiple versions of the project.")
        public boolean evolution = false;

        /**
         * The dates stay text here and are passed as given to the version enumeration; by default
         * the range runs from 1900-1-1 to 9999-1-1.
         */
        @CommandLine.Option(names = "--startDate", description = "The starting date of the evolution analysis. Format YYYY-MM-DD.")
        public String startDate = "1900-1-1";

        @CommandLine.Option(names = { "--finishDate", "--endDate" },
                description = "The finish date of the evolution analysis. Format YYYY-MM-DD.")
        public String finishDate = "9999-1-1";

        @CommandLine.Option(names = "--intervalDays",
                description = "The minimum number of days in-between the commits analysed.")
        public int intervalDays = 90;

        @CommandLine.Option(names = { "-x", "--versions" },
                description = "A comma-separated file containing the exact versions to analyse. Each line is a version and must match [versionId[, versionIndex[, versionDate]]].")
        public String versionsFile = null;

        /**
         * Written by mergeTo through setFirstNonAnalysedOnly.
         */
        @CommandLine.Option(names = { "-s", "--single" },
                description = "Whether the manually-listed versions should be \"emitted\" one by one. This has the effect of analysing one version at a time from the given file. Requires a -r and -x to be set.")
        public boolean singleVersionOnly = false;

        @CommandLine.Option(names = { "-t", "--runTracker" },
                description = "Whether to track architectural smells and components from version to version.")
        public boolean runTracker = false;

        @CommandLine.Option(names = { "-f", "--filtersFile" },
                description = "The file containing the filters for source code folders and how to scan them.")
        public String sourceCodePathFilterFile = null;

        @CommandLine.Option(names = { "-a", "--includePaths" },
                description = "A file describing where to retrieve auxiliary files when building the dependency graph of the system (only when -l=CPP/C). If not set and -l=CPP/C, then all paths of the projects are used to search for the headers.")
        public String auxiliaryPathsFile = null;

        @CommandLine.Option(names = "--fail",
                description = "Fail the analysis if an unrecoverable parsing error occurs in any version.")
        public boolean failOnParsingError = false;

        @CommandLine.Option(names = "--followSymlinks",
                description = "Whether to follow symbolic links while looking for source code files.")
        public boolean followSymlinks = false;

        @CommandLine.Option(names = "--parseFunctions",
                description = "Add function nodes to the dependency graph if the graph builder for the specified language supports this feature.")
        public boolean parseFunctions = false;

        @CommandLine.Option(names = "--parseNestedUnits",
                description = "Add nested units nodes to the dependency graph if the graph builder for the specified language supports this feature.")
        public boolean parseNestedUnits = false;

        @CommandLine.Option(names = "--componentsFile",
                description = "A file listing component names, one name per line. (WIP)")
        public String componentsFile = null;

        @CommandLine.Option(names = "--allowOutOfScopeComponents",
                description = "Allow components that are out of scope to be represented in the graph.")
        public boolean allowOutOfScopeComponents = false;

        @CommandLine.Option(names = "--vcs", required = false,
                description = "Specify the version control system instead of auto detecting it (GIT, SVN, NO_VCS, AUTO_DETECT).")
        public VersionControlSystems vcs = VersionControlSystems.AUTO_DETECT;

        @CommandLine.Option(names = "--forceGitCheckout",
                description = "Forces the checkout of commits should the working tree not be clean. This may imply data loss if your changes are not committed. Only do this if you know what you are doing.")
        public boolean forceGitCheckout = false;

        public void mergeTo(AnalysisConfiguration ac) {
            ac.setFailOnError(failOnParsingError);

            // Without -e, the last-version enumeration strategy is chosen; with -e, the
            // start/end-date strategy is chosen, and it gets the interval and dates set just
            // below.
            ac.getVersionEnum()
                    .setVersionEnumerator(evolution ? Algorithms.of(StartEndDateEnumerationStrategy.class)
                            : Algorithms.of(LastVersionEnumerationStrategy.class));
            ac.getVersionEnum().setIntervalDays(intervalDays);

            ac.getVersionEnum().setStartingDate(startDate);
            ac.getVersionEnum().setFinishDate(finishDate);
            ac.getVersionEnum().setFirstNonAnalysedOnly(singleVersionOnly);

            ac.getVersionEnum().setVcs(vcs);
            ac.getVersionEnum().setForceGitCheckout(forceGitCheckout);

            // A versions file replaces whichever enumerator was picked above, whether or not -e
            // was given.
            if (versionsFile != null) {
                ac.getVersionEnum().setEnumVersionsFile(versionsFile);
                ac.getVersionEnum().setVersionEnumerator(Algorithms.of(FileDescriptorEnumerationStrategy.class));
            }

            ac.getParser().setFollowFileTreeLinks(followSymlinks);

            // The filter file and include-path file are each read whole at merge time and passed
            // on as text; a read failure becomes an IllegalArgumentException wrapping the
            // IOException.
            if (sourceCodePathFilterFile != null) {
                try {
                    ac.getParser().setSourcePathScannerYAML(
                            Files.readString(Paths.get(sourceCodePathFilterFile)));
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }

            if (auxiliaryPathsFile != null) {
                try {
                    ac.getParser().setAuxiliaryPathsYAML(Files.readString(Paths.get(auxiliaryPathsFile)));
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }

            ac.getParser().setAllowComponentsOutOfScope(allowOutOfScopeComponents);
            // Only the path given to --componentsFile is stored; the file is not read here.
            ac.getParser().setComponentsOutOfScopeFileDescriptor(componentsFile);
            ac.getParser().setParseFunctions(parseFunctions);
            ac.getParser().setParseNestedUnits(parseNestedUnits);

            // Tracking engine
            ac.getTracker().setTracker(runTracker ? Algorithms.of(EntityTracker.class) : Algorithms.of(NOPTracker.class));

            ac.getOutput().setOutputDirPath(outputDir);
        }
    }

    /**
     * Smell-detector flags, turned into detector algorithms by name in mergeTo.
     */
    public static class SmellDetectorsOpt {
        @CommandLine.Option(names = { "--HL", "--hublikeDep" }, description = "Flag to detect Hublike Dependencies.")
        public boolean detectHL = false;

        @CommandLine.Option(names = { "--CD", "--cyclicDep" }, description = "Flag to detect Cyclic Dependencies.")
        public boolean detectCD = false;

        @CommandLine.Option(names = { "--UD", "--unstableDep" }, description = "Flag to detect Unstable Dependencies.")
        public boolean detectUD = false;

        @CommandLine.Option(names = { "--GC", "--godComponent" }, description = "Flag to detect God Components.")
        public boolean detectGC = false;

        @CommandLine.Option(names = { "--all" }, description = "Flag to detect all smells available.")
        public boolean detectAll = false;

        /**
         * Names are added in the fixed order CD, GC, HL, UD, whatever order the flags had. --all
         * adds all four, and a flag given together with --all is still added once, since each name
         * is tested in a single condition. So --HL --CD gives "CD,HL", and no flag at all gives an
         * empty string.
         */
        String getDetectorsString() {
            List<String> str = new ArrayList<>();

            if (detectCD || detectAll) {
                str.add("CD");
            }

            if (detectGC || detectAll) {
                str.add("GC");
            }

            if (detectHL || detectAll) {
                str.add("HL");
            }

            if (detectUD || detectAll) {
                str.add("UD");
            }

            return String.join(",", str);
        }

        public void mergeTo(AnalysisConfiguration ac) {
            // Splitting the joined string gives fromNames one name per detector; an empty string
            // splits into a single empty element.
            ac.getDetectors().setSmellDetectors(
                    Algorithms.fromNames(MelteniaStrategyAlgorithm.Type.SMELL_DETECTOR, getDetectorsString().split(",")));
        }
    }

    /**
     * Database connection options; username and password default to empty strings.
     */
    public static class PersistenceOpt {
        @CommandLine.Option(names = "--jdbc-username", description = "Optional username for the jdbc connection.")
        public String username = "";

        @CommandLine.Option(names = "--jdbc-password", description = "Optional password for the jdbc connection.")
        public String password = "";

        /**
         * Within this group, a connection choice is required.
         */
        @CommandLine.ArgGroup(multiplicity = "1")
        public ConnectionStringOpt connection;

        /**
         * True only when a connection group was parsed and it holds either a directory or a server
         * URL.
         */
        public boolean connectToDB() {
            return connection != null && (connection.path != null || connection.url != null);
        }
    }

    /**
     * Picocli argument groups are exclusive by default, so only one of --jdbc-directory and
     * --jdbc-server can be given.
     */
    public static class ConnectionStringOpt {
        @CommandLine.Option(names = "--jdbc-directory", description = "The directory of the file database.")
        public Path path = null;

        @CommandLine.Option(names = "--jdbc-server",
                description = "Simple URL (without \"jdbc...\") of the database server (PostgresSQL only). Ignored if --jdbc-directory is used.")
        public String url = null;
    }
}
