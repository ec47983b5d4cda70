package se.pelrabex.extensions.type;

/**
 * Common part of model, symbol and relation types.
 */
public interface Type {

    /**
     * @return the unique id of the type
     */
    String getID();

    /**
     * @return the display name of the type
     */
    String getName();
}
