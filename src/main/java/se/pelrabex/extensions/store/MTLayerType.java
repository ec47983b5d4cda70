package se.pelrabex.extensions.store;

/**
 * A kind of layer defined in the repository.
 */
public interface MTLayerType {

    String getUUID();
}
