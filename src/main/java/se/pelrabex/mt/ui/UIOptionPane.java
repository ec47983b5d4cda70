package se.pelrabex.mt.ui;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Option pane whose message dialogs may be requested from any thread: the
 * dialog is always shown on the event dispatch thread, and the call returns
 * when the user has closed it.
 */
public class UIOptionPane extends JOptionPane {

    /**
     * Shows a message dialog like
     * {@link JOptionPane#showMessageDialog(Component, Object, String, int)}.
     */
    public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
        if (SwingUtilities.isEventDispatchThread()) {
            JOptionPane.showMessageDialog(parent, message, title, messageType);
            return;
        }
        try {
            SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(parent, message, title, messageType));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ex) {
            Logger.getLogger(UIOptionPane.class.getName()).log(Level.WARNING, null, ex.getCause());
        }
    }
}
