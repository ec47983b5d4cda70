package se.pelrabex.extensions.ui;

import java.util.Optional;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;

/**
 * A page of the {@link Binder}: one tab of the main window showing some
 * content, for example a model.
 *
 * @param <T> the type of the content
 */
public interface Page<T> {

    /**
     * @return the content shown by the page
     */
    T getContent();

    /**
     * @return the title of the page's tab
     */
    String getTitle();

    /**
     * @param dimension the wanted width and height of the icon
     * @return the icon of the page's tab
     */
    Icon getIcon(int dimension);

    /**
     * @return the component showing the page
     */
    JComponent getComponent();

    /**
     * @return true if the page has no unsaved changes
     */
    boolean isSaved();

    /**
     * @return true if the page may be closed now
     */
    boolean canClose();

    /**
     * Releases the resources of the page; called when it has been closed.
     */
    void dispose();

    /**
     * @return a task that saves the changes of the page, or null if the page
     * cannot be saved
     */
    Callable getSaveCallable();

    /**
     * @return a tag marking special pages (the start page is tagged
     * "start-page"); empty by default
     */
    default Optional getTag() {
        return Optional.empty();
    }

    /**
     * @param cl notified when the title, icon or saved state of the page
     * changes
     */
    void addChangeListener(ChangeListener cl);

    void removeChangeListener(ChangeListener cl);

    /**
     * @param language the language the content is shown in
     */
    void setLanguage(MTLanguage language);

    /**
     * Sets or removes the handler that resolves changes made by other users
     * to the content of the page.
     *
     * @param handler the handler, or null to remove it
     * @return true if the page supports remote change handling
     */
    boolean setRemoteChangeHandler(MTRemoteChangeHandler handler);
}
