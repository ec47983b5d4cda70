package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.store.event.MTSymbolStoreListener;

/**
 * Access to the symbols of the current workspace.
 */
public interface MTSymbolStore {

    void addMTSymbolStoreListener(MTSymbolStoreListener listener);

    void removeMTSymbolStoreListener(MTSymbolStoreListener listener);

    /**
     * @param id the symbol id
     * @return the symbol, or null if there is none
     */
    MTSymbol findSymbol(long id);

    /**
     * @param ids the symbol ids
     * @return the symbols found
     */
    List<MTSymbol> findSymbols(List<Long> ids);

    /**
     * @param id the symbol id
     * @return the symbol with its attributes, documents and breakdowns, or
     * null if there is none
     */
    MTCompleteSymbol loadSymbol(long id);

    /**
     * Locks all the symbols for the current user, or none of them.
     *
     * @param symbols the symbols to lock
     * @throws MTRemoteChangeException if a symbol is locked by another user or
     * is out of date
     */
    void batchLock(Collection<MTCompleteSymbol> symbols) throws MTRemoteChangeException;
}
