package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.Type;

/**
 * A model or symbol: an object that carries attributes.
 */
public interface MTDataObject {

    String getUUID();

    /**
     * @return the title in the current language
     */
    String getTitle();

    /**
     * @return the model or symbol type of the object
     */
    Type getType();
}
