package se.pelrabex.extensions.actions;

/**
 * Service type of tasks that the application runs when it is started from
 * the command line.
 */
public interface CommandLineTask {
}
