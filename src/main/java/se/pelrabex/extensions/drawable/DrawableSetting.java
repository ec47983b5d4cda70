package se.pelrabex.extensions.drawable;

/**
 * Marker service telling drawable bundles which drawable set to use. The
 * set is named by the service property "setting".
 */
public interface DrawableSetting {
}
