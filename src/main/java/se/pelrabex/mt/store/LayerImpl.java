package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTLayerType;

/**
 * A layer of a model in a local repository. Each layer type has one layer
 * per model, so the layer stands for its type too; vertices name their layer
 * by its UUID.
 */
class LayerImpl implements MTCompleteLayer, MTLayerType {

    /** The layer every vertex is on unless moved to another. */
    static final LayerImpl DEFAULT = new LayerImpl("default");

    private final String uuid;

    LayerImpl(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public MTLayerType getLayerType() {
        return this;
    }

    @Override
    public boolean isBackgroundLayer() {
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LayerImpl && ((LayerImpl) obj).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return uuid;
    }
}
