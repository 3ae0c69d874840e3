/*
 * Builds the root picocli command, lets enum option values match in any letter case, logs the raw
 * arguments at trace level, runs the matching subcommand and exits the JVM with its code, or with
 * 1 when an exception escapes picocli.
 */
package com.meltenia;

import com.meltenia.terminal.CommandLineApplication;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine;

public class Main {

    private static final Logger logger = LogManager.getLogger(Main.class);

    public static void main(String... args) {
        try {
            CommandLineApplication meltenia = new CommandLineApplication();
            CommandLine cliApp = new CommandLine(meltenia);
            cliApp.setCaseInsensitiveEnumValuesAllowed(true);
            logger.trace(String.join(" ", args));
            int exitCode = cliApp.execute(args);
            System.exit(exitCode);
        } catch (Exception e) { // Catch everything that CommandLine doesn't catch.
            logger.error("Unhandled exception: {}", e.getMessage());
            System.exit(1);
        }
    }
}
