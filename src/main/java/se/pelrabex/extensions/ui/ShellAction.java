package se.pelrabex.extensions.ui;

import javax.swing.KeyStroke;

/**
 * An action of the main window's menus, either built in or offered as a
 * service by an extension.
 */
public interface ShellAction {

    /**
     * @return the unique id of the action
     */
    String getID();

    /**
     * @return the keyboard shortcut of the action, or null
     */
    KeyStroke getKeyStroke();

    /**
     * @return true if the action can be run now
     */
    boolean isRunnable();

    /**
     * Performs the action.
     */
    void run();

    void setEnabled(boolean enabled);
}
