package galvovan.util;

import galvovan.Application;

import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.support.ErrorReportDialog;

/**
 * Handles exceptions that no code caught, on any thread including the event
 * dispatching thread: the exception is logged and the error report dialog
 * offers to send it to support, or to save it as a file. While that dialog is
 * open further exceptions are only logged.
 */
public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger LOG = Logger.getLogger(CustomUncaughtExceptionHandler.class.getName());

    /** Whether an error report dialog is open; only used on the EDT. */
    private static boolean showing;

    public CustomUncaughtExceptionHandler() {
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LOG.log(Level.SEVERE, "Uncaught exception in thread " + t.getName(), e);
        if (!GraphicsEnvironment.isHeadless()) {
            SwingUtilities.invokeLater(() -> showReportDialog(e));
        }
    }

    private static void showReportDialog(Throwable e) {
        if (showing) {
            return;
        }
        showing = true;
        try {
            ErrorReportDialog dialog = new ErrorReportDialog(JOptionPane.getFrameForComponent(
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow()),
                    Application.getActivation(), e);
            dialog.setLocationRelativeTo(dialog.getOwner());
            dialog.setVisible(true);
        } catch (RuntimeException ex) {
            LOG.log(Level.SEVERE, "Could not show the error report dialog", ex);
        } finally {
            showing = false;
        }
    }
}
