package se.pelrabex.extensions.type.rule;

import java.awt.Rectangle;
import java.util.Optional;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A symbol that the modeling method suggests to draw next to an existing
 * symbol, together with the relation connecting them.
 */
public interface PreferredOutput {

    /**
     * @return the type of the suggested symbol
     */
    SymbolType getTargetSymbolType();

    /**
     * @return the type of the connecting relation
     */
    EdgeType getEdgeType();

    /**
     * @return where the suggested symbol is placed, if the method says so
     */
    Optional<Rectangle> getOutputBounds();

    /**
     * @return true if the relation runs from the suggested symbol to the
     * existing one
     */
    boolean isReverse();
}
