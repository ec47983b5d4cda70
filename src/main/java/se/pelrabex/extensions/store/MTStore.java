package se.pelrabex.extensions.store;

import java.util.List;

import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;

/**
 * The store service: the open connection, repository and workspace, the
 * current user and languages, and access to models and symbols.
 */
public interface MTStore {

    /**
     * @return the open repository, or null when none is open
     */
    MTRepository getCurrentRepository();

    /**
     * @return the open workspace, or null when none is open
     */
    MTWorkspace getCurrentWorkspace();

    /**
     * @return the language titles and attributes are shown in
     */
    MTLanguage getCurrentLanguage();

    /**
     * @return the languages of the open repository
     */
    List<MTLanguage> getCurrentLanguages();

    /**
     * Shows titles and attributes in another language of the open
     * repository; the language listeners are told.
     *
     * @param language one of {@link #getCurrentLanguages()}
     */
    void setCurrentLanguage(MTLanguage language);

    /**
     * @return the logged in user, or null when not connected
     */
    MTUser getCurrentUser();

    /**
     * @return the data source connection, or null when not connected
     */
    MTConnection getConnection();

    /**
     * Sets the data source connection the store works on; null disconnects.
     *
     * @param connection the connection, or null
     */
    void setDataSourceConnection(MTConnection connection);

    /**
     * @return the connection to the open repository
     */
    MTRepositoryConnection getRepositoryConnection();

    MTSymbolStore getSymbolStore();

    MTModelStore getModelStore();

    MTServer getServer();

    boolean isConnected();

    /**
     * @return true if the open repository is a local one
     */
    boolean isLocal();

    /**
     * @return true if the open repository is on a server
     */
    boolean isRemote();

    void addLanguageListener(MTLanguageListener listener);

    void removeLanguageListener(MTLanguageListener listener);

    void addMTAttributeTypeListener(MTAttributeTypeListener listener);

    void removeMTAttributeTypeListener(MTAttributeTypeListener listener);

    void addRepositoryStateListener(MTRepositoryStateListener listener);

    void removeRepositoryStateListener(MTRepositoryStateListener listener);
}
