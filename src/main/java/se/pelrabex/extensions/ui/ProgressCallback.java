package se.pelrabex.extensions.ui;

/**
 * Receives the progress of a long running task made up of steps, such as a
 * publication, and tells the task whether the user wants to abort.
 */
public interface ProgressCallback {

    /**
     * @param steps the number of steps of the task
     */
    void startProgress(int steps);

    /**
     * @param step the number of the step that starts
     * @param description what the step does
     * @param indeterminate true if the step reports no percentage
     */
    void startStep(int step, String description, boolean indeterminate);

    /**
     * @param percent how much of the current step is done, 0 to 100
     */
    void stepProgress(int percent);

    /**
     * @param description new description of the current step
     */
    void stepDescription(String description);

    /**
     * The task has completed.
     */
    void finished();

    /**
     * @return true if the user asked to abort the task
     */
    boolean isUserAborting();

    /**
     * The task has stopped because the user aborted it.
     */
    void aborted();

    /**
     * The task has failed.
     *
     * @param ex the cause of the failure
     */
    void exception(Exception ex);

    void log(String msg);

    void logWarning(String msg);

    /**
     * @return true if the progress is shown to a user in the graphical user
     * interface, false when running from the command line
     */
    boolean isGUI();
}
