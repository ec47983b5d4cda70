package se.pelrabex.extensions.store;

/**
 * A placement of a symbol in a model.
 */
public interface MTVertexHeader {

    long getID();

    String getUUID();

    /**
     * @return the id of the placed symbol
     */
    long getSymbolID();
}
