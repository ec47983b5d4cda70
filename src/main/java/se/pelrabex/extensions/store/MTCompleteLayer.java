package se.pelrabex.extensions.store;

/**
 * A layer of a loaded model, holding some of its vertices.
 */
public interface MTCompleteLayer {

    MTLayerType getLayerType();

    /**
     * @return true if the layer is drawn behind the other layers
     */
    boolean isBackgroundLayer();
}
