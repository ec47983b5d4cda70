package se.pelrabex.mt.store;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;

/**
 * The store service. The open repository, its workspace, user and languages
 * are those of the connection set with {@link #setDataSourceConnection}; the
 * listeners registered here stay across connections.
 */
class StoreImpl implements MTStore {

    private static final Logger LOG = Logger.getLogger(StoreImpl.class.getName());

    private final List<MTLanguageListener> languageListeners = new CopyOnWriteArrayList<>();
    private final List<MTAttributeTypeListener> attributeTypeListeners = new CopyOnWriteArrayList<>();
    private final List<MTRepositoryStateListener> repositoryStateListeners = new CopyOnWriteArrayList<>();
    private final ModelStoreImpl modelStore = new ModelStoreImpl(this);
    private final SymbolStoreImpl symbolStore = new SymbolStoreImpl(this);
    private final MTServer server = new LocalServer(this);
    private volatile LocalRepositoryConnection connection;

    @Override
    public MTRepository getCurrentRepository() {
        LocalRepositoryConnection c = connection;
        return c == null ? null : c.getRepository();
    }

    @Override
    public MTWorkspace getCurrentWorkspace() {
        LocalRepositoryConnection c = connection;
        return c == null ? null : c.getWorkspace();
    }

    /**
     * @return the language chosen in the open repository, at first its
     * default language, or null when none is open
     */
    @Override
    public MTLanguage getCurrentLanguage() {
        LocalRepositoryConnection c = connection;
        return c == null ? null : c.getCurrentLanguage();
    }

    /**
     * @throws IllegalArgumentException if the language is not one of the
     * open repository
     */
    @Override
    public void setCurrentLanguage(MTLanguage language) {
        LocalRepositoryConnection c = connection;
        if (c == null || !c.getLanguages().contains(language)) {
            throw new IllegalArgumentException("Not a language of the open repository: " + language);
        }
        MTLanguage oldLanguage = c.getCurrentLanguage();
        c.setCurrentLanguage(language);
        for (MTLanguageListener listener : languageListeners) {
            listener.languageChanged(oldLanguage, language);
        }
    }

    @Override
    public List<MTLanguage> getCurrentLanguages() {
        LocalRepositoryConnection c = connection;
        return c == null ? Collections.emptyList() : c.getLanguages();
    }

    @Override
    public MTUser getCurrentUser() {
        LocalRepositoryConnection c = connection;
        return c == null ? null : c.getUser();
    }

    @Override
    public MTConnection getConnection() {
        return connection;
    }

    /**
     * Makes a connection the store's open repository; the repository open
     * before is closed. A connection that is not open yet is opened. Null
     * closes the open repository.
     *
     * @param newConnection a connection made by this module's connection
     * factory, or null
     */
    @Override
    public void setDataSourceConnection(MTConnection newConnection) {
        if (newConnection != null && !(newConnection instanceof LocalRepositoryConnection)) {
            throw new IllegalArgumentException("Not a connection of this store: " + newConnection);
        }
        LocalRepositoryConnection local = (LocalRepositoryConnection) newConnection;
        synchronized (this) {
            if (local == connection) {
                return;
            }
        }
        disconnect();
        if (local == null) {
            return;
        }
        if (!local.isOpen()) {
            // opening sets the connection again, once it is open
            local.open();
            return;
        }
        MTLanguage oldLanguage;
        synchronized (this) {
            oldLanguage = getCurrentLanguage();
            connection = local;
        }
        for (MTRepositoryStateListener listener : repositoryStateListeners) {
            try {
                listener.repositoryOpened(local.getRepository(), local.getWorkspace());
            } catch (RuntimeException ex) {
                LOG.log(Level.SEVERE, "A repository listener failed", ex);
            }
        }
        MTLanguage newLanguage = getCurrentLanguage();
        for (MTLanguageListener listener : languageListeners) {
            listener.languageChanged(oldLanguage, newLanguage);
        }
    }

    @Override
    public MTRepositoryConnection getRepositoryConnection() {
        return connection;
    }

    @Override
    public SymbolStoreImpl getSymbolStore() {
        return symbolStore;
    }

    @Override
    public ModelStoreImpl getModelStore() {
        return modelStore;
    }

    /**
     * @return what a local repository offers in place of a server: the
     * factory of colour schemes and transformers, and the repository's users
     */
    @Override
    public MTServer getServer() {
        return server;
    }

    @Override
    public boolean isConnected() {
        return connection != null;
    }

    @Override
    public boolean isLocal() {
        return connection != null;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public void addLanguageListener(MTLanguageListener listener) {
        languageListeners.add(listener);
    }

    @Override
    public void removeLanguageListener(MTLanguageListener listener) {
        languageListeners.remove(listener);
    }

    @Override
    public void addMTAttributeTypeListener(MTAttributeTypeListener listener) {
        attributeTypeListeners.add(listener);
    }

    @Override
    public void removeMTAttributeTypeListener(MTAttributeTypeListener listener) {
        attributeTypeListeners.remove(listener);
    }

    @Override
    public void addRepositoryStateListener(MTRepositoryStateListener listener) {
        repositoryStateListeners.add(listener);
    }

    @Override
    public void removeRepositoryStateListener(MTRepositoryStateListener listener) {
        repositoryStateListeners.remove(listener);
    }

    /**
     * Tells the listeners that the open repository has switched workspace:
     * the repository closes in the old workspace and opens in the new one.
     */
    void workspaceChanged(LocalRepositoryConnection changed, MTWorkspaceHeader oldWorkspace,
            MTWorkspaceHeader newWorkspace) {
        if (changed != connection) {
            return;
        }
        for (MTRepositoryStateListener listener : repositoryStateListeners) {
            try {
                listener.repositoryClosing(changed.getRepository(), oldWorkspace);
                listener.repositoryOpened(changed.getRepository(), newWorkspace);
            } catch (RuntimeException ex) {
                LOG.log(Level.SEVERE, "A repository listener failed", ex);
            }
        }
    }

    /**
     * Closes the open repository, after telling the listeners, who may still
     * use it.
     */
    private void disconnect() {
        LocalRepositoryConnection old;
        synchronized (this) {
            old = connection;
        }
        if (old == null) {
            return;
        }
        for (MTRepositoryStateListener listener : repositoryStateListeners) {
            try {
                listener.repositoryClosing(old.getRepository(), old.getWorkspace());
            } catch (RuntimeException ex) {
                LOG.log(Level.SEVERE, "A repository listener failed", ex);
            }
        }
        synchronized (this) {
            if (connection == old) {
                connection = null;
            }
        }
        old.release();
    }
}
