/*
 * Implements the "options" subcommand. It prints a note on how configuration keys are passed to
 * the analyse command, then prints the keys and values that ConfigUtils derives from a freshly
 * built AnalysisConfiguration.
 */
package com.meltenia.terminal;

import com.meltenia.data.conf.AnalysisConfiguration;
import com.meltenia.data.conf.ConfigUtils;

import java.io.PrintWriter;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(
        name = "options",
        description = "List the parameters available for the analyse command.",
        sortOptions = false,
        mixinStandardHelpOptions = true,
        requiredOptionMarker = '*',
        synopsisHeading = "",
        customSynopsis = "Usage:   meltenia options \n",
        separator = " ",
        aliases = "option")
public class OptionsCommand implements Callable<Integer> {

    @Override
    public Integer call() throws Exception {

        System.out.println("Below you can find the list of configuration keys and their respective default value.\n" +
                "These values can be passed to the analyse command as a key=value pair. Note that these will overwrite the\n" +
                "provided CLI arguments. Some string values may be separated by ',' (for array elements)\n" +
                "and ';' (for arrays) in order to provide multiple values.\n" +
                "For example, 'dependsOn,belongsTo;containerIsAfferentOf,belongsTo' are two arrays of\n" +
                "two elements each. Finally, keys starting with '.' must be prefixed with their parent.");
        System.out.println();

        // A new instance holds only its defaults, so the listing shows default values rather than
        // any project's settings.
        AnalysisConfiguration configuration = new AnalysisConfiguration();
        // The map is printed through a PrintWriter wrapped around System.out, so it follows the
        // note on the same console stream.
        PrintWriter pw = new PrintWriter(System.out);
        ConfigUtils.printMap(ConfigUtils.toMap(configuration), pw);
        // The exit code is always 0 because nothing here signals failure.
        return 0;

    }
}
