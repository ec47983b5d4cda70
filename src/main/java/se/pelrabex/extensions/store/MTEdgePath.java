package se.pelrabex.extensions.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.List;

import se.pelrabex.extensions.router.EdgeRouter;

/**
 * The path of an edge: its control points, laid out by the edge router.
 */
public interface MTEdgePath {

    /**
     * @return a copy of the control points, from start to end
     */
    List<Point> getControlPoints();

    void setControlPoints(List<Point> controlPoints);

    void addControlPoint(Point point);

    void clearControlPoints();

    /**
     * Moves one control point and lets the router adjust its neighbours.
     *
     * @param controlPoints the control points before the move
     * @param controlPoint the point to move
     * @param offset how far to move it
     * @param otherSegments segments of other edges to snap to
     */
    void moveControlPoint(List<Point> controlPoints, Point controlPoint, Point offset,
            List<Point[]> otherSegments);

    /**
     * Moves one segment of the path.
     *
     * @param controlPoints the control points before the move
     * @param segment the start and end point of the segment to move
     * @param movedSegment receives the start and end point of the moved
     * segment
     * @param offset how far to move it
     * @param otherSegments segments of other edges to snap to
     */
    void moveSegment(List<Point> controlPoints, Point[] segment, Point[] movedSegment,
            Point offset, List<Point[]> otherSegments);

    /**
     * Lays out the path again after its end vertices have moved or changed
     * size.
     *
     * @param controlPoints the control points before the change
     * @param fromShape the outline of the start vertex before the change, or
     * null
     * @param toShape the outline of the end vertex before the change, or null
     * @param offset how far the vertices were moved, or null
     */
    void updateEndpoints(List<Point> controlPoints, Shape fromShape, Shape toShape, Point offset);

    /**
     * Moves label bounds onto the nearest point of the path.
     *
     * @param labelBounds the bounds to move, changed in place
     */
    void snapLabelBoundsToPath(Rectangle labelBounds);

    /**
     * @return the shape of the path for painting and hit testing
     */
    Shape createShape();

    /**
     * @return the bounds of the path
     */
    Rectangle getPathBounds();

    /**
     * @return where the breakdown marker of the edge is drawn, or null
     */
    Point getBreakdownLocation();

    /**
     * @param router a router
     * @return true if the path is laid out by an equal router
     */
    boolean hasEqualRouter(EdgeRouter router);
}
