package se.pelrabex.mt.router;

import java.awt.Point;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.router.IntersectionPoint;

/**
 * The default router: straight segments through the control points. The
 * control points include both ends of the path, the first on the outline of
 * the source symbol and the last on the outline of the target symbol.
 */
public class DefaultEdgeRouter implements EdgeRouter {

    public static final String ID = "se.pelrabex.mt.router.def.router";

    @Override
    public String getID() {
        return ID;
    }

    /**
     * Extends the path by a point. The first of the points is where in the
     * source symbol the path starts, its centre when there are no points; it
     * is moved to where the path leaves the source outline. When the target
     * is given, the new point is where in the target the path heads for, and
     * it is moved to the target outline.
     */
    @Override
    public List<Point> appendControlPoint(List<Point> points, Point point, Shape fromShape, Shape toShape,
            List<Point[]> otherSegments) {
        List<Point> result = new ArrayList<>();
        for (Point p : points) {
            result.add(new Point(p));
        }
        if (point == null) {
            return result;
        }
        if (result.isEmpty() && fromShape != null) {
            result.add(EdgeGeometry.centre(fromShape));
        }
        result.add(new Point(point));
        EdgeGeometry.clipEnds(result, fromShape, result.get(0), toShape, point);
        return result;
    }

    /**
     * @return the polyline through the points; crossings are not marked
     */
    @Override
    public Shape createShape(List<Point> points, List<IntersectionPoint> intersections, List<?> hints) {
        return EdgeGeometry.polyline(points);
    }
}
