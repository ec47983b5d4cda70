package se.pelrabex.extensions.store;

/**
 * A document owned by an extension (data provider) and attached to models or
 * symbols.
 */
public interface MTExtensionDocument {

    void connectTo(MTCompleteModel model);

    void connectTo(MTCompleteSymbol symbol);

    /**
     * Stores the document in the background.
     */
    void queueSave();
}
