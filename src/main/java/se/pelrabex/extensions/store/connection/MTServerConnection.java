package se.pelrabex.extensions.store.connection;

/**
 * A connection to a repository server.
 */
public interface MTServerConnection {

    /**
     * @return the settings of the connected server
     */
    Server getServer();
}
