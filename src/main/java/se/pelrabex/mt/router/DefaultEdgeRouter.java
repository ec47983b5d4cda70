package se.pelrabex.mt.router;

import java.awt.Point;
import java.awt.Rectangle;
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

    /** How far a path from a symbol to itself runs outside the symbol. */
    private static final int LOOP_DISTANCE = 20;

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
        if (result.size() == 2 && fromShape != null && toShape != null
                && fromShape.getBounds().equals(toShape.getBounds())) {
            return loop(fromShape.getBounds());
        }
        EdgeGeometry.clipEnds(result, fromShape, result.get(0), toShape, point);
        return result;
    }

    /**
     * @return a path from a symbol back to itself: out of the middle of its
     * right side, round its top right corner and into the middle of its top
     */
    private static List<Point> loop(Rectangle bounds) {
        int right = bounds.x + bounds.width;
        int middleX = bounds.x + bounds.width / 2;
        int middleY = bounds.y + bounds.height / 2;
        List<Point> result = new ArrayList<>();
        result.add(new Point(right, middleY));
        result.add(new Point(right + LOOP_DISTANCE, middleY));
        result.add(new Point(right + LOOP_DISTANCE, bounds.y - LOOP_DISTANCE));
        result.add(new Point(middleX, bounds.y - LOOP_DISTANCE));
        result.add(new Point(middleX, bounds.y));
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
