package se.pelrabex.extensions.ui;

import java.util.Collection;

/**
 * The tabbed area of the main window that holds the open pages (models, the
 * start page, ...).
 */
public interface Binder {

    void addBinderListener(BinderListener l);

    void removeBinderListener(BinderListener l);

    /**
     * @return all pages open in the binder
     */
    Collection<Page> findAllPages();

    /**
     * @param content the content of a page, for example a model
     * @return the open page showing the content, or null if there is none
     */
    Page findPageByContent(Object content);

    /**
     * Shows and selects a page.
     *
     * @param page the page to show
     */
    void openPage(Page page);

    /**
     * Shows a page at a fixed position among the tabs.
     *
     * @param page the page to show
     * @param index the position of the page's tab
     */
    void openAttachedPage(Page page, int index);

    /**
     * Closes a page.
     *
     * @param page the page to close
     * @param askToSave whether the user is asked what to do with unsaved
     * changes of the page; if false the page is closed without saving
     * @param onClosed run when the page is closed, may be null
     */
    void closePage(Page page, boolean askToSave, Runnable onClosed);
}
