package se.pelrabex.extensions.ui.modeling;

/**
 * Service that is told about the models open in the modeling view.
 */
public interface ModelListener {
}
