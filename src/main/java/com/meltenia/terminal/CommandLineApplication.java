/*
 * Defines the root command, which only describes the tool and registers its subcommands. Help and
 * version flags come from the standard mixin, with the version text built by the version provider
 * class. Run without a subcommand it does nothing and returns 0, which the entry point passes to
 * System.exit.
 */
package com.meltenia.terminal;

import java.util.concurrent.Callable;

import picocli.CommandLine.Command;

/**
 * Each class listed under subcommands can be selected by its command name or alias as the first
 * argument. picocli then runs that class's call method and uses its result as the exit code.
 */
@Command(name = "MELTENIA", header = "Meltenia: ARChitecture ANalyser",
        mixinStandardHelpOptions = true, versionProvider = MelteniaVersionProvider.class,
        requiredOptionMarker = '*',
        separator = " ",
        descriptionHeading = "Description:%n",
        description = "Meltenia is a tool to automatically detect issues in your architecture by parsing your source code. " +
                "Meltenia supports multiple programming languages and can also analyse the history of your project. " +
                "To run Meltenia, you can either supply the analysis parameters via CLI arguments or through an analysis descriptor file.%n",
        synopsisHeading = "%n",
        customSynopsis = {
                "Usage:  meltenia [COMMAND] <options>",
                "  or :  meltenia [COMMAND] [-hV]",
                "  or :  meltenia [-hV]",
        },
        sortOptions = false,
        usageHelpAutoWidth = true,
        optionListHeading = "General options:%n",
        subcommands = {
                AnalyseCommand.class,
                AnalyseDescriptorCommand.class,
                AnalyseGraphCommand.class,
                GenerateCommand.class,
                FiltersDryRunCommand.class,
                OptionsCommand.class,
                IntroductionOrderCommand.class,
                CoOccurrenceCommand.class,
                TrackCommand.class,
                ImportToDatabaseCommand.class,
                ExportFromDatabaseCommand.class,
                RecalculateCommand.class,
                IncludeDryRunCommand.class,
                RemoveProjectCommand.class,
                LSDumpCommand.class
        }
)
public class CommandLineApplication implements Callable<Integer> {

    // Reached only when no subcommand is named, in which case the exit status is 0.
    @Override
    public Integer call() {
        return 0;
    }

}
