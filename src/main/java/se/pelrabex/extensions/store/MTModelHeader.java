package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.ModelType;

/**
 * The lightweight description of a model, as returned by lists and queries.
 */
public interface MTModelHeader extends MTNamedObject {

    long getID();

    String getUUID();

    @Override
    String getTitle();

    /**
     * @return the model prefix, or null when the model has none
     */
    String getPrefix();

    /**
     * @return the id of the model type
     */
    String getTypeID();

    ModelType getType();

    WorkflowState getWorkflowState();

    /**
     * Fetches the model with its attributes, without its content.
     *
     * @return the expanded model
     */
    MTModel expand();

    /**
     * Fetches the model with all its content: symbols, vertices, edges and
     * layers.
     *
     * @return the loaded model
     */
    MTCompleteModel load();
}
