/*
 * Implements the "remove" subcommand. It opens Meltenia through the shared persistence options,
 * deletes the project with the given owner and name if the repository finds one, and then closes
 * the repository.
 */
package com.meltenia.terminal;

import com.meltenia.analysis.Meltenia;
import com.meltenia.persistence.TransactionException;

import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "remove",
        description = "Remove a project from a database.",
        mixinStandardHelpOptions = true,
        requiredOptionMarker = '*',
        synopsisHeading = "",
        sortOptions = false,
        separator = " ")
public class RemoveProjectCommand implements Callable<Integer> {

    @CommandLine.Option(names = {"-p", "--projectName"}, required = true, description = "The name of the project to remove.")
    public String name;

    @CommandLine.Option(names = "--owner", description = "The owner of the project. Only needed when connecting to a multi-user " +
            "database.", required = false)
    public String owner;

    /**
     * Multiplicity "1" means the persistence group must be given exactly once. Exclusive false
     * lets its options be combined with each other.
     */
    @CommandLine.ArgGroup(
            exclusive = false,
            multiplicity = "1")
    public Options.PersistenceOpt persistenceOpt;

    @Override
    public Integer call() throws Exception {
        // The persistence options decide which database the repository connects to.
        Meltenia meltenia = AnalyseCommand.getMeltenia(persistenceOpt, "INFO");
        //delete the project with the given name if it exists
        meltenia.getRepository().findByName(owner, name).ifPresent(p -> {
            try {
                meltenia.getRepository().delete(p);
            } catch (TransactionException e) {
                // delete throws a checked TransactionException that the ifPresent lambda cannot
                // declare, so it is rethrown unchecked and escapes call.
                throw new IllegalStateException(e);
            }
        });
        meltenia.getRepository().close();
        // The command returns 0 whether or not a matching project was found.
        return 0;
    }
}
