/*
 * Supplies empty bodies for all six symbol store callbacks, so a listener registered through
 * MTSymbolStore.addMTSymbolStoreListener can extend this class and override only the events it
 * handles.
 */
package se.pelrabex.extensions.store;

import java.util.Collection;

import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;

/**
 * A symbol store listener that ignores every event; subclasses override the
 * events they need.
 */
public abstract class MTSymbolStoreAdapter implements MTSymbolStoreListener {

    /**
     * The empty body drops the event, so an override has nothing to gain from calling super.
     */
    @Override
    public void symbolChanged(MTSymbol symbol, SymbolChangeEvent event) {
    }

    @Override
    public void symbolAdded(MTSymbol symbol, MTWorkspace workspace, MTRepository repository) {
    }

    @Override
    public void symbolRemoved(MTSymbol symbol, MTWorkspace workspace, MTRepository repository) {
    }

    /**
     * Overrides receive the model revisions created with the symbol revision, which this default
     * ignores.
     */
    @Override
    public void revisionCreated(MTSymbol symbol, Collection<MTModel> newModelRevisions,
            MTWorkspace workspace, MTRepository repository) {
    }

    @Override
    public void revisionLocked(MTSymbol symbol, MTWorkspace workspace, MTRepository repository) {
    }

    @Override
    public void revisionChanged(MTSymbol symbol, MTWorkspace workspace, MTRepository repository) {
    }
}
