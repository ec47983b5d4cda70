package se.pelrabex.extensions.store;

import java.util.List;

/**
 * An edge between two symbols.
 */
public interface MTEdge extends MTEdgeHeader {

    /**
     * @return the models the edge is broken down into
     */
    List<MTModelHeader> findBreakdownHeaders();
}
