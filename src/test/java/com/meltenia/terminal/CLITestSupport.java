/*
 * Runs the picocli command line in-process and keeps its standard output for the assertions.
 */
package com.meltenia.terminal;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import picocli.CommandLine;

/**
 * Runs the command line as Main joins it and keeps what it printed.
 */
class CLITestSupport {

    /**
     * Holds the output of the most recent run only. Each call replaces it, so it must be read
     * before the next run.
     */
    static String out;

    static int run(String... args) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            CommandLine cli = new CommandLine(new CommandLineApplication());
            cli.setCaseInsensitiveEnumValuesAllowed(true);
            return cli.execute(args);
        } finally {
            // Standard output is restored, and the captured text saved, even when execution
            // throws.
            System.setOut(stdout);
            out = buffer.toString();
        }
    }
}
