/*
 * Writes starter files for the analysis through picocli method subcommands. These produce a
 * source-folder filter YAML, an include-resolution YAML with a placeholder rule, a default
 * analysis configuration, and an include-resolution YAML derived from a project's Makefile. Each
 * subcommand builds the in-memory object with its defaults and lets that object write itself to
 * the given path. The top-level call only returns 0, so running the command without a subcommand
 * does nothing but exit.
 */
package com.meltenia.terminal;

import com.meltenia.data.conf.AnalysisConfiguration;
import com.meltenia.data.paths.AnyPathMatcher;
import com.meltenia.data.paths.IncludeResolutionPathProvider;
import com.meltenia.data.paths.MultiRangeSourcePathScanner;
import com.meltenia.data.paths.RangeSourcePathScanner;
import com.meltenia.processors.utils.FindIncludeResolutionPathsProcessor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * A command for generating template files.
 */
@Command(name = "generate",
        description = "Generate a template or example file to be used with the analysis command.",
        sortOptions = false,
        synopsisHeading = "",
        requiredOptionMarker = '*',
        separator = " ",
        customSynopsis = "Usage:   meltenia generate [-h] [COMMAND] \n")
public class GenerateCommand implements Callable<Integer> {

    public static final Logger logger = LogManager.getLogger(GenerateCommand.class);

    @Option(names = {"-h", "--help"},
            description = "Show this help and exit",
            usageHelp = true)
    public boolean help = false;

    /**
     * Reached when no subcommand is named; picocli handles -h before this through usageHelp.
     */
    @Override
    public Integer call() {
        return 0;
    }

    @Command(name = "filter",
            aliases = "filters",
            description = "Generate a template filter for source code files (YAML file).",
            sortOptions = false,
            synopsisHeading = "",
            requiredOptionMarker = '*',
            separator = " ",
            customSynopsis = "Usage:   meltenia generate [-h] filter < file> \n")
    public int filter(@Parameters(type = Path.class,
            description = "The destination file.",
            arity = "1") Path path) {

        String[] includePatterns = {"*/*", "./*", "*/**"};
        String[] excludePatterns = {"{*/,**/,}test{ing,s,}{/**,/*,}",
                "{*/,**/,}*{-,_}test{ing,s,}{/**,/*,}",
                "{*/,**/,}*test{ing,s,}{-,_}*{/**,/*,}",
                "{*/,**/,}example{s,}{/**,/*,}",
                "{*/,**/,}*{-,_}example{s,}{/**,/*,}",
                "{*/,**/,}*example{ing,s,}{-,_}*{/**,/*,}",
                "{*/,**/,}demo{s,}{/**,/*,}",
                "{*/,**/,}*{-,_}demo{s,}{/**,/*,}",
                "{*/,**/,}*demo{s,}{-,_}*{/**,/*,}"};
        AnyPathMatcher include = new AnyPathMatcher(includePatterns);
        AnyPathMatcher exclude = new AnyPathMatcher(excludePatterns);

        // A single range scanner pairs the two matchers with the bounds 1-1-1 and 9999-1-1, so the
        // written file contains exactly one range entry.
        MultiRangeSourcePathScanner pathScanner = new MultiRangeSourcePathScanner(new RangeSourcePathScanner[]{
                new RangeSourcePathScanner("1-1-1",
                        "9999-1-1",
                        include,
                        exclude)});

        // An IOException while saving is logged as fatal and turned into exit code 1 instead of
        // propagating to picocli.
        try {
            pathScanner.save(path);
            logger.info("Filter file written to: {}", path);
        } catch (IOException e) {
            logger.fatal(e);
            return 1;
        }

        return 0;
    }

    @Command(name = "includes",
            aliases = "include",
            description = "Generate a template for finding include directives for C/C++ projects (YAML file).",
            sortOptions = false,
            synopsisHeading = "",
            requiredOptionMarker = '*',
            separator = " ",
            customSynopsis = "Usage:   meltenia generate [-h] includes < file> \n")
    public int includes(@Parameters(type = Path.class,
            description = "The destination file.",
            arity = "1") Path path) {

        // The provider holds one matcher that maps a glob of implementing files to two include
        // directories; all three paths are placeholders.
        IncludeResolutionPathProvider resolutionPathProvider = new IncludeResolutionPathProvider();
        resolutionPathProvider.addMatcher("**/path/to/implementors1/**", "path/to/includes1", "path/to/includes2");

        try {
            resolutionPathProvider.save(path);
            logger.info("Include paths file written to: {}", path);
        } catch (IOException e) {
            logger.fatal(e);
            return 1;
        }

        return 0;
    }

    @Command(name = "descriptor",
            description = "Generate an analysis description file.",
            sortOptions = false,
            synopsisHeading = "",
            requiredOptionMarker = '*',
            separator = " ",
            customSynopsis = "Usage:   meltenia generate [-h] descriptor < file> \n")
    public int descriptor(@Parameters(type = Path.class,
            description = "The destination file.",
            arity = "1") Path path) throws IOException {
        // Write the default analysis configuration.
        AnalysisConfiguration analysisConfiguration = new AnalysisConfiguration();
        // Unlike the other subcommands, this one lets an IOException from writing propagate out of
        // the method rather than mapping it to exit code 1.
        String yaml = AnalysisConfiguration.toYAML(analysisConfiguration, true);
        Files.writeString(path, yaml);
        return 0;
    }

    @Command(name = "includeMakefile",
            description = "Generate a file for include directives for C/C++ projects (YAML file) using a Makefile.",
            sortOptions = false,
            synopsisHeading = "",
            requiredOptionMarker = '*',
            separator = " ",
            customSynopsis = "Usage:   meltenia generate [-h] includeMakefile < file> \n")
    public int includeMakefile(@Parameters(type = Path.class,
            description = "The the project directory where to look for the Makefile.",
            arity = "1") Path projectDir,
                                           @Parameters(type = Path.class,
                                                   description = "The destination file.",
                                                   arity = "1") Path path) {
        // The Makefile processing and the write share one catch, so a failure in either logs a
        // fatal error and returns 1.
        try {
            var p = new FindIncludeResolutionPathsProcessor(projectDir);
            IncludeResolutionPathProvider includeResolutionPathProvider = new IncludeResolutionPathProvider();
            p.process(includeResolutionPathProvider);

            // Unlike filter and includes, which save straight to the path, this writes through a
            // stream that try-with-resources closes before 0 is returned.
            try (FileOutputStream fos = new FileOutputStream(path.toFile())) {
                includeResolutionPathProvider.save(fos);
            }
            return 0;
        } catch (IOException e) {
            logger.fatal(e);
            return 1;
        }
    }

}
