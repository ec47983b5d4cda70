package se.pelrabex.extensions.ui;

import java.awt.Component;
import java.awt.Point;
import java.beans.PropertyChangeListener;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JFrame;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTWorkspace;

/**
 * Service giving extensions access to the application window: its frame, the
 * status bar, notifications and the editors.
 */
public interface Shell {

    /**
     * The state of the application window.
     */
    enum ShellState {
        /** A workspace is open in the main window. */
        MODELING,
        /** The repository manager is shown. */
        REPOSITORY_BROWSING
    }

    /**
     * Where a status icon shows its popup: a location relative to a
     * component of the status bar.
     */
    interface PopupUtil {

        /**
         * @return the component the location is relative to
         */
        Component getComponent();

        /**
         * @return where the popup is anchored, relative to
         * {@link #getComponent()}
         */
        Point getLocation();
    }

    /**
     * An icon shown in the status bar. The status bar listens to the
     * properties "visible" and "icon".
     */
    interface StatusIcon {

        Icon getIcon();

        /**
         * @return true if the icon reacts to clicks
         */
        boolean isClickable();

        /**
         * Called when the user clicks the icon.
         */
        void clicked();

        boolean isVisible();

        /**
         * @param popupUtil where popups of the icon are to be shown
         */
        void setPopupUtil(PopupUtil popupUtil);

        void addPropertyChangeListener(PropertyChangeListener l);

        void removePropertyChangeListener(PropertyChangeListener l);
    }

    /**
     * A progress shown in the status bar.
     */
    interface StatusProgress {
    }

    /**
     * @return the frame of the application window
     */
    JFrame getShellFrame();

    ShellState getState();

    /**
     * Opens a model in a page of the binder.
     *
     * @param model the model to open
     */
    void open(MTModelHeader model);

    /**
     * @param icon the icon to add to the status bar
     */
    void showIcon(StatusIcon icon);

    /**
     * @param icon the icon to remove from the status bar
     */
    void removeIcon(StatusIcon icon);

    /**
     * @param progress the progress to show in the status bar
     */
    void showProgress(StatusProgress progress);

    /**
     * Shows the progress of a background task in the status bar until it is
     * done.
     *
     * @param f the task
     * @param text describes the task
     */
    void showProgress(Future f, String text);

    /**
     * @param n the notification to show
     */
    void addNotification(ShellNotification n);

    /**
     * Runs a task if no page has unsaved changes; otherwise tells the user
     * which pages are unsaved.
     *
     * @param proceedText text of a link that runs the task anyway, or null
     * for no such link
     * @param r the task
     */
    void runWithCheckForUnsavedChanges(String proceedText, Runnable r);

    /**
     * Blocks or unblocks user input. Calls are counted: every call with true
     * must be followed by one with false.
     *
     * @param busy true to block, false to unblock
     */
    void setBusy(boolean busy);

    /**
     * Closes the current workspace and opens another one.
     *
     * @param workspace the workspace to open
     */
    void switchWorkspace(MTWorkspace workspace);

    /**
     * Opens an editor for an object, at no particular location.
     *
     * @param toEdit the object to edit
     * @param requestedContext what to edit, for example "description",
     * "attributes" or "documents"; "" or null for the default
     */
    default void edit(Object toEdit, String requestedContext) {
        edit(toEdit, requestedContext, null);
    }

    /**
     * Opens an editor for an object at a location.
     *
     * @param toEdit the object to edit
     * @param x horizontal position of the editor, -1 for none
     * @param y vertical position of the editor, -1 for none
     * @param requestedContext what to edit; "" or null for the default
     */
    default void edit(Object toEdit, int x, int y, String requestedContext) {
        edit(toEdit, x, y, requestedContext, null);
    }

    /**
     * Opens an editor for an object, at no particular location.
     *
     * @param toEdit the object to edit
     * @param requestedContext what to edit; "" or null for the default
     * @param onSave called when the editor has saved its changes, may be
     * null
     */
    void edit(Object toEdit, String requestedContext, Consumer onSave);

    /**
     * Opens an editor for an object at a location.
     *
     * @param toEdit the object to edit
     * @param x horizontal position of the editor, -1 for none
     * @param y vertical position of the editor, -1 for none
     * @param requestedContext what to edit; "" or null for the default
     * @param onSave called when the editor has saved its changes, may be
     * null
     */
    void edit(Object toEdit, int x, int y, String requestedContext, Consumer onSave);
}
