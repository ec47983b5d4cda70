package se.pelrabex.extensions.ui;

import java.util.EventListener;

/**
 * Listens to the pages of the {@link Binder} being opened, selected and
 * closed.
 */
public interface BinderListener extends EventListener {

    /**
     * @param evt event naming the page that was opened
     */
    void pageOpened(BinderEvent evt);

    /**
     * @param evt event naming the page that was selected
     */
    void pageSelected(BinderEvent evt);

    /**
     * @param evt event naming the page that was closed
     */
    void pageClosed(BinderEvent evt);
}
