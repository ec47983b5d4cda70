package se.pelrabex.extensions.ui;

/**
 * Service for a panel installed at the side of the main window.
 */
public interface Sidebar {

    /**
     * @return the unique id of the sidebar
     */
    String getID();
}
