package se.pelrabex.extensions.store.connection;

/**
 * The database a connection works on.
 */
public interface MTDataSource {

    /**
     * Closes the database and every connection to it.
     */
    void close();
}
