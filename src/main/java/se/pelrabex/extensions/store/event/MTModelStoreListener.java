package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.type.ModelType;

/**
 * Notified when models of the current workspace change.
 */
public interface MTModelStoreListener {

    void modelChanged(MTModelHeader model, ModelChangeEvent event);

    /**
     * @param modelUUID the UUID of the removed model
     * @param type the type of the removed model
     * @param workspace the workspace of the model
     * @param repository the repository of the model
     */
    void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repository);

    void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repository);

    void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repository);

    void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repository);
}
