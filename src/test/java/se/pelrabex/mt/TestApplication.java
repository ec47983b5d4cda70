package se.pelrabex.mt;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

import galvovan.AppData;
import galvovan.Application;
import galvovan.language.Babel;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.osgi.ShellImpl;

/**
 * The application as the tests of a class start it: without a window, with
 * its data in a folder of the test, and with the canvas grid that
 * Application.runGUI attaches.
 */
public final class TestApplication {

    private TestApplication() {
    }

    /**
     * @param appData the folder of the application's local, roaming and
     * settings data
     * @return the shell of the started application
     */
    public static ShellImpl start(File appData) throws Exception {
        // The folders are set as system properties before Application.run, so they are in place
        // when the application starts and its data stays inside the test's folder.
        for (String area : new String[]{"local", "roaming", "settings"}) {
            System.setProperty("2c8.appdata." + area, new File(appData, area).getPath());
        }
        // A one-element array lets the lambda hand the shell out, because a local captured by a
        // lambda must be effectively final.
        ShellImpl[] shell = new ShellImpl[1];
        Application.run(false, new AppData(), null,
                () -> shell[0] = new ShellImpl(false, Babel.getInstance().getLanguageBundle()));
        // invokeAndWait returns only after the grid is set on the EDT, so the shell returned below
        // already has it.
        SwingUtilities.invokeAndWait(() -> shell[0].setGrid(Grid.instance()));
        return shell[0];
    }

    /**
     * Runs work on the event dispatch thread, as the program does.
     *
     * @return what the work returns
     * @throws Exception what the work throws
     */
    public static <T> T onEdt(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        SwingUtilities.invokeAndWait(task);
        try {
            return task.get();
        } catch (ExecutionException ex) {
            // The work's own exception is rethrown so tests see it directly; an Error cause stays
            // wrapped in the ExecutionException.
            throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
        }
    }
}
