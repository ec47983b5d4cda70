package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolStore;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;

/**
 * The symbol store: finds and loads the symbols of the store's open
 * repository, and keeps the listeners to symbol changes.
 */
class SymbolStoreImpl implements MTSymbolStore {

    private final List<MTSymbolStoreListener> listeners = new CopyOnWriteArrayList<>();
    private final StoreImpl store;

    SymbolStoreImpl(StoreImpl store) {
        this.store = store;
    }

    @Override
    public void addMTSymbolStoreListener(MTSymbolStoreListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeMTSymbolStoreListener(MTSymbolStoreListener listener) {
        listeners.remove(listener);
    }

    @Override
    public MTSymbol findSymbol(long id) {
        return loadSymbol(id);
    }

    @Override
    public List<MTSymbol> findSymbols(List<Long> ids) {
        return new ArrayList<>(SymbolImpl.load(repository(), ids));
    }

    /**
     * @return the symbol, or null when the open repository has none with
     * the id
     */
    @Override
    public MTCompleteSymbol loadSymbol(long id) {
        List<SymbolImpl> found = SymbolImpl.load(repository(), Collections.singletonList(id));
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Local repositories have one user, so symbols need no locks.
     */
    @Override
    public void batchLock(Collection<MTCompleteSymbol> symbols) {
    }

    /**
     * Tells the listeners that a symbol was saved: added when it was stored
     * for the first time, else changed (event type 1), and changed once more
     * for each attribute given new data (event type 2).
     */
    void fireSaved(SymbolImpl symbol, boolean added, List<MTAttribute> changed) {
        LocalRepositoryConnection repo = repository();
        for (MTSymbolStoreListener listener : listeners) {
            if (added) {
                listener.symbolAdded(symbol, repo.getWorkspace(), repo.getRepository());
                continue;
            }
            listener.symbolChanged(symbol, new SymbolChangeEvent(1, null, null));
            for (MTAttribute attribute : changed) {
                listener.symbolChanged(symbol, new SymbolChangeEvent(2, attribute.getType(), attribute.getData()));
            }
        }
    }

    private LocalRepositoryConnection repository() {
        LocalRepositoryConnection repo = (LocalRepositoryConnection) store.getConnection();
        if (repo == null) {
            throw new IllegalStateException("No repository is open");
        }
        return repo;
    }
}
