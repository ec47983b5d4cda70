package se.pelrabex.extensions.router;

import java.awt.Point;
import java.awt.Shape;
import java.util.List;

/**
 * Lays out the path of a relation between two symbols and creates the shape
 * of the path.
 */
public interface EdgeRouter {

    /**
     * @return the unique id of this router, e.g.
     * "se.pelrabex.mt.router.def.router"
     */
    String getID();

    /**
     * Routes the path extended by a new point.
     *
     * @param points the control points so far, starting in the source symbol
     * @param point the point to extend the path to
     * @param fromShape the outline of the source symbol
     * @param toShape the outline of the target symbol, or null while the
     * target is not known
     * @param otherSegments segments of other relations the path should avoid
     * @return a new, modifiable list of the control points of the routed path
     */
    List<Point> appendControlPoint(List<Point> points, Point point, Shape fromShape, Shape toShape,
            List<Point[]> otherSegments);

    /**
     * Creates the shape of a path.
     *
     * @param points the control points of the path
     * @param intersections points where the path crosses itself or other
     * relations
     * @param hints further routing hints; the shell passes an empty list
     * @return the shape of the path
     */
    Shape createShape(List<Point> points, List<IntersectionPoint> intersections, List<?> hints);
}
