package se.pelrabex.extensions.type.rule;

import java.awt.Insets;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * Guidance of a modeling method for drawing a model: what to draw next to a
 * symbol and how far away.
 */
public interface MethodSupport {

    /**
     * A side of a symbol.
     */
    enum Direction {
        TOP, BOTTOM, LEFT, RIGHT
    }

    /**
     * @param vertex an existing symbol
     * @param direction the side of the symbol
     * @return the symbols suggested on that side
     */
    List<PreferredOutput> getPreferredOutputs(MTCompleteVertex vertex, Direction direction);

    /**
     * @return the distance between an existing symbol and a new symbol drawn
     * next to it, per side
     */
    Insets getDistanceToNewSymbol();
}
