package galvovan.util;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Reports errors that the user should know about: the error is logged and
 * shown in an error dialog, with its details, on the event dispatching thread.
 * While such a dialog is open further errors are only logged, so that an error
 * that repeats (for instance while painting) does not flood the screen.
 */
public final class ExceptionHandler {

    private static final Logger LOG = Logger.getLogger(ExceptionHandler.class.getName());

    /** Whether an error dialog is open; only used on the EDT. */
    private static boolean showing;

    private ExceptionHandler() {
    }

    /**
     * Logs the error and shows it to the user. May be called from any thread.
     *
     * @param error the error
     */
    public static void show(Throwable error) {
        LOG.log(Level.SEVERE, "Error shown to the user", error);
        showDialog(error);
    }

    /**
     * Shows the error dialog, on the EDT, unless there is no screen or an
     * error dialog is already open.
     */
    static void showDialog(Throwable error) {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> showDialog(error));
            return;
        }
        if (showing) {
            return;
        }
        showing = true;
        try {
            ResourceBundle texts = Babel.getInstance().getLanguageBundle();
            JTextArea details = new JTextArea(stackTrace(error), 12, 60);
            details.setEditable(false);
            details.setCaretPosition(0);
            JPanel content = new JPanel(new BorderLayout(0, 8));
            content.add(new JLabel(message(error)), BorderLayout.NORTH);
            JScrollPane scroll = new JScrollPane(details);
            scroll.setBorder(BorderFactory.createEtchedBorder());
            content.add(scroll, BorderLayout.CENTER);
            JOptionPane.showMessageDialog(
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                    content, texts.getString("Error"), JOptionPane.ERROR_MESSAGE);
        } catch (RuntimeException ex) {
            LOG.log(Level.SEVERE, "Could not show the error to the user", ex);
        } finally {
            showing = false;
        }
    }

    /**
     * The text that tells the user what went wrong: the message of the error,
     * or of its cause when the error only wraps it.
     */
    private static String message(Throwable error) {
        Throwable shown = error;
        while (shown instanceof ExecutionException && shown.getCause() != null) {
            shown = shown.getCause();
        }
        String text = shown.getLocalizedMessage();
        if (text == null || text.isEmpty()) {
            text = shown.getClass().getSimpleName();
        }
        String intro = Babel.getInstance().getLanguageBundle().getString("ExceptionHandler.message");
        return "<html><b>" + escape(intro) + "</b><br>" + escape(text) + "</html>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String stackTrace(Throwable error) {
        StringWriter out = new StringWriter();
        error.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
