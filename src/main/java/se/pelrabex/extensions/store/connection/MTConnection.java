package se.pelrabex.extensions.store.connection;

/**
 * A connection to a data source.
 */
public interface MTConnection {

    void close();

    MTDataSource getDataSource();
}
