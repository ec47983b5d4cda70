/*
 * Supplies empty bodies for all five model store callbacks, so a model store listener can extend
 * this class and override only the events it handles instead of implementing each method.
 */
package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;

/**
 * A model store listener that ignores every event; subclasses override the
 * events they need.
 */
public abstract class MTModelStoreAdapter implements MTModelStoreListener {

    /**
     * The empty body drops the event, so an override need not call super.
     */
    @Override
    public void modelChanged(MTModelHeader model, ModelChangeEvent event) {
    }

    /**
     * The removed model arrives only as its UUID and type, so an override must identify it by
     * those.
     */
    @Override
    public void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace,
            MTRepository repository) {
    }

    @Override
    public void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repository) {
    }

    @Override
    public void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repository) {
    }

    @Override
    public void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repository) {
    }
}
