package se.pelrabex.extensions.store;

/**
 * The lightweight description of a symbol, as returned by lists and queries.
 */
public interface MTSymbolHeader {

    /**
     * @return the symbol with its titles and attributes
     */
    MTSymbol expand();
}
