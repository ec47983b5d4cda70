/*
 * Defines a snapping strategy whose operations all default to doing nothing: the checks return
 * false and getSnapSupport is empty, so implementations override only the behaviour they need.
 */
package se.pelrabex.mt.shell.modeling.impl.snap;

import java.awt.Rectangle;
import java.util.Optional;

import se.pelrabex.extensions.store.MTCompleteVertex;

public interface Snap {

    default boolean inspectVertex(MTCompleteVertex otherVertex, boolean hasRelation) {
        return false;
    }

    default boolean snapLabel(Rectangle labelBounds, Rectangle vertexBounds) {
        return false;
    }

    default void clear() {
    }

    default void reset(Rectangle bounds) {
    }

    default Optional<SnapSupport> getSnapSupport() {
        return Optional.empty();
    }

}
