package se.pelrabex.extensions.store.connection;

import java.beans.PropertyChangeListener;

/**
 * A connection to one repository, with the repository's stored properties.
 */
public interface MTRepositoryConnection {

    /**
     * @param key the property key
     * @return the property value, or null when unset
     */
    String getStringProperty(String key);

    /**
     * Sets a property and notifies the listeners of the property.
     *
     * @param key the property key
     * @param value the new value
     */
    void setStringProperty(String key, String value);

    /**
     * @param key the property key
     * @param defaultValue the value to return when the property is unset or
     * not a number
     * @return the property value
     */
    int getIntegerProperty(String key, int defaultValue);

    /**
     * @param property the property key to listen to
     * @param listener notified when the property changes
     */
    void addPropertyChangeListener(String property, PropertyChangeListener listener);

    void removePropertyChangeListener(String property, PropertyChangeListener listener);

    /**
     * @return the repository name
     */
    String getName();

    boolean isOpen();

    void open();

    /**
     * @return true if the repository has the current database version
     */
    boolean isCurrentVersion();

    /**
     * Chooses the workspace to work in; see {@link #updateWorkspace()}.
     *
     * @param workspaceID the workspace id
     */
    void setWorkspaceID(long workspaceID);

    /**
     * Switches to the chosen workspace.
     */
    void updateWorkspace();
}
