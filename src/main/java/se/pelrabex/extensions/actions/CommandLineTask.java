package se.pelrabex.extensions.actions;

import org.apache.commons.cli.CommandLine;

/**
 * Service type of tasks that the application runs when it is started from
 * the command line.
 */
public interface CommandLineTask {

    /**
     * Runs the task if the command line asks for it; a task that the command
     * line does not concern returns without doing anything.
     *
     * @param commandLine the parsed command line of the application
     * @throws Exception if the task fails
     */
    void run(CommandLine commandLine) throws Exception;
}
