/*
 * Holds one candidate alignment of a dragged shape against another vertex: the axis, the side,
 * which edge or the center of that vertex it lines up with, and whether it keeps a gap instead of
 * touching. The snap state (snapped flag, snapDistance, newBounds) is mutable, and
 * setSnapped(false) resets all three together. getSnapSegement turns the anchor into a two-point
 * guide line built from the other vertex's bounds at call time. For a HORIZONTAL anchor that line
 * is vertical, and for a VERTICAL anchor it is horizontal. The shorter constructors default to not
 * snapped, distance Integer.MAX_VALUE, null bounds and no gap.
 */
package se.pelrabex.mt.shell.modeling.impl.snap;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.mt.tools.geom.ShapeTools;

public class SnapAnchor {

    /**
     * How far a guide line extends past the other vertex's bounds at its near end.
     */
    private static final int OVERFLOW_LENGTH = 20;

    private final ShapeTools.Orientation orientation;
    private final ShapeTools.Direction side;
    private final ShapeTools.Direction snapLocation;
    private final MTCompleteVertex vertex;
    private final boolean gapAnchor;
    private final int gapDistance;
    private final double vertexDistance;

    /**
     * Integer.MAX_VALUE stands for no measured snap, and setSnapped(false) restores that value.
     */
    private int snapDistance;
    private boolean snapped;
    private boolean showSnap = true;
    /**
     * Bounds the dragged shape takes when this anchor snaps; null once the anchor is unsnapped.
     */
    private Rectangle newBounds;

    public SnapAnchor(ShapeTools.Orientation orientation, ShapeTools.Direction side, ShapeTools.Direction snapLocation, MTCompleteVertex vertex, double vertexDistance) {
        this(orientation, side, snapLocation, vertex, vertexDistance, false, Integer.MAX_VALUE, null);
    }

    public SnapAnchor(ShapeTools.Orientation orientation, ShapeTools.Direction side, ShapeTools.Direction snapLocation, MTCompleteVertex vertex, double vertexDistance, boolean snapped, int snapDistance, Rectangle newBounds) {
        this(orientation, side, snapLocation, vertex, vertexDistance, snapped, snapDistance, newBounds, false, 0);
    }

    public SnapAnchor(ShapeTools.Orientation orientation, ShapeTools.Direction side, ShapeTools.Direction snapLocation,
                      MTCompleteVertex vertex, double vertexDistance, boolean snapped, int snapDistance, Rectangle newBounds,
                      boolean gapAnchor, int gapDistance) {
        this.side = side;
        this.snapLocation = snapLocation;
        this.vertex = vertex;
        this.snapped = snapped;
        this.gapAnchor = gapAnchor;
        this.gapDistance = gapDistance;
        this.snapDistance = snapDistance;
        this.newBounds = newBounds;
        this.orientation = orientation;
        this.vertexDistance = vertexDistance;
    }

    public ShapeTools.Orientation getOrientation() {
        return orientation;
    }

    public Rectangle getNewBounds() {
        return newBounds;
    }

    /**
     * Setting true keeps the current distance and bounds, while clearing resets them so no stale
     * bounds outlive the snap.
     */
    public void setSnapped(boolean snapped) {
        this.snapped = snapped;
        if (!snapped) {
            snapDistance = Integer.MAX_VALUE;
            this.newBounds = null;
        }
    }

    public void setShowSnap(boolean showSnap) {
        this.showSnap = showSnap;
    }

    /**
     * The line reads the vertex bounds on every call, so it follows that vertex if it moves; both
     * points share x for HORIZONTAL and y for VERTICAL anchors.
     */
    public Point[] getSnapSegement() {
        Rectangle otherBounds = this.vertex.getBounds();
        Point otherCenter = getCenter(this.vertex.getBounds());
        int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
        switch (orientation) {
            case HORIZONTAL:
                switch (snapLocation) {
                    case LEFT:
                        // The gap line sits gapDistance past the other vertex's right edge; x=100,
                        // width=50, gap=10 gives x1=160.
                        if (gapAnchor) {
                            x1 = otherBounds.x + otherBounds.width + gapDistance;
                        } else {
                            x1 = otherBounds.x;
                        }
                        break;
                    case CENTER:
                        x1 = otherCenter.x;
                        break;
                    case RIGHT:
                        if (gapAnchor) {
                            // Here the line sits gapDistance before the left edge; x=100, gap=10
                            // gives x1=90.
                            x1 = otherBounds.x - gapDistance;
                        } else {
                            x1 = otherBounds.x + otherBounds.width;
                        }
                        break;
                }
                x2 = x1;
                // A gap line spans the vertex plus OVERFLOW_LENGTH at both ends; y=40, height=30
                // gives 20 to 90.
                if (gapAnchor) {
                    y1 = otherBounds.y - OVERFLOW_LENGTH;
                    y2 = otherBounds.y + otherBounds.height + OVERFLOW_LENGTH;
                } else {
                    // A touching line starts OVERFLOW_LENGTH past one edge and runs
                    // OVERFLOW_LENGTH+130 past the other, with the direction set by side; for TOP,
                    // y=40 and height=30 give y1=90 and y2=-110.
                    if (side == ShapeTools.Direction.TOP) {
                        y1 = otherBounds.y + otherBounds.height + OVERFLOW_LENGTH;
                        y2 = otherBounds.y - (OVERFLOW_LENGTH + 130);
                    } else if (side == ShapeTools.Direction.BOTTOM) {
                        y1 = otherBounds.y - OVERFLOW_LENGTH;
                        y2 = otherBounds.y + otherBounds.height + (OVERFLOW_LENGTH + 130);
                    }
                }
                break;
            case VERTICAL:
                switch (snapLocation) {
                    case CENTER:
                        y1 = otherCenter.y;
                        break;
                    case TOP:
                        if (gapAnchor) {
                            // The TOP gap line lies gapDistance below the other vertex's bottom
                            // edge, mirroring the LEFT case.
                            y1 = otherBounds.y + otherBounds.height + gapDistance;
                        } else {
                            y1 = otherBounds.y;
                        }
                        break;
                    case BOTTOM:
                        if (gapAnchor) {
                            y1 = otherBounds.y - gapDistance;
                        } else {
                            y1 = otherBounds.y + otherBounds.height;
                        }
                        break;
                }
                y2 = y1;
                // As in the horizontal case, a gap line spans the vertex width plus
                // OVERFLOW_LENGTH at each end.
                if (gapAnchor) {
                    x1 = otherBounds.x - OVERFLOW_LENGTH;
                    x2 = otherBounds.x + otherBounds.width + OVERFLOW_LENGTH;
                } else {
                    // For LEFT, the line starts right of the vertex and reaches far to its left;
                    // x=100, width=50 gives x1=170 and x2=-50.
                    if (side == ShapeTools.Direction.LEFT) {
                        x1 = otherBounds.x + otherBounds.width + OVERFLOW_LENGTH;
                        x2 = otherBounds.x - (OVERFLOW_LENGTH + 130);
                    } else if (side == ShapeTools.Direction.RIGHT) {
                        x1 = otherBounds.x - OVERFLOW_LENGTH;
                        x2 = otherBounds.x + otherBounds.width + (OVERFLOW_LENGTH + 130);
                    }
                }
        }

        return new Point[]{new Point(x1, y1), new Point(x2, y2)};
    }

    public boolean isSnapped() {
        return snapped;
    }

    public boolean showSnap() {
        return showSnap;
    }

    public boolean isGapAnchor() {
        return gapAnchor;
    }

    public int getSnapDistance() {
        return snapDistance;
    }

    public int getGapDistance() {
        return gapDistance;
    }

    public double getVertexDistance() {
        return vertexDistance;
    }

    public ShapeTools.Direction getSide() {
        return side;
    }

    public ShapeTools.Direction getSnapLocation() {
        return snapLocation;
    }

    public MTCompleteVertex getVertex() {
        return vertex;
    }

    /**
     * Rounds the bounds center to whole coordinates; a rectangle at x=100 with width=51 has a
     * center of 125.5, which becomes 126.
     */
    private Point getCenter(Shape shape) {
        Rectangle2D bounds = ShapeTools.getBounds(shape, null, null);
        return new Point((int) Math.round(bounds.getCenterX()), (int) Math.round(bounds.getCenterY()));
    }
}
