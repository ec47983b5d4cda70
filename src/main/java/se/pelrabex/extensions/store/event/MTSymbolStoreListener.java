package se.pelrabex.extensions.store.event;

import java.util.Collection;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspace;

/**
 * Notified when symbols of the current workspace change.
 */
public interface MTSymbolStoreListener {

    void symbolChanged(MTSymbol symbol, SymbolChangeEvent event);

    void symbolAdded(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);

    void symbolRemoved(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);

    /**
     * @param symbol the symbol
     * @param newModelRevisions the model revisions created along with the
     * symbol revision
     * @param workspace the workspace of the symbol
     * @param repository the repository of the symbol
     */
    void revisionCreated(MTSymbol symbol, Collection<MTModel> newModelRevisions,
            MTWorkspace workspace, MTRepository repository);

    void revisionLocked(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);

    void revisionChanged(MTSymbol symbol, MTWorkspace workspace, MTRepository repository);
}
