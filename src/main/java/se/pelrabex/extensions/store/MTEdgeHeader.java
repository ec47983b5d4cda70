package se.pelrabex.extensions.store;

/**
 * The lightweight description of an edge between two symbols.
 */
public interface MTEdgeHeader {

    /**
     * @return the edge with its breakdowns
     */
    MTEdge expand();

    /**
     * @return the id of the symbol the edge starts at
     */
    long getFromSymbolID();

    /**
     * @return the id of the symbol the edge ends at
     */
    long getToSymbolID();
}
