package se.pelrabex.mt.store;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolStore;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;

/**
 * The symbol store: the listeners to symbol changes. Local repositories do
 * not store symbols yet.
 */
class SymbolStoreImpl implements MTSymbolStore {

    private final List<MTSymbolStoreListener> listeners = new CopyOnWriteArrayList<>();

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
        throw new UnsupportedOperationException("Symbols are not stored in local repositories yet");
    }

    @Override
    public List<MTSymbol> findSymbols(List<Long> ids) {
        throw new UnsupportedOperationException("Symbols are not stored in local repositories yet");
    }

    @Override
    public MTCompleteSymbol loadSymbol(long id) {
        throw new UnsupportedOperationException("Symbols are not stored in local repositories yet");
    }

    @Override
    public void batchLock(Collection<MTCompleteSymbol> symbols) {
        throw new UnsupportedOperationException("Symbols are not stored in local repositories yet");
    }
}
