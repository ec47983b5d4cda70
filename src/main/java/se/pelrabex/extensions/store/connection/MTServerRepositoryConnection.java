package se.pelrabex.extensions.store.connection;

/**
 * A connection to a repository on a server.
 */
public interface MTServerRepositoryConnection extends MTRepositoryConnection {

    MTServerConnection getServerConnection();
}
