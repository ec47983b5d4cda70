package se.pelrabex.mt.router;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Geometry of edge paths: where a path leaves the outline of a symbol, and
 * the polyline through control points.
 */
public final class EdgeGeometry {

    /** How far outside its outline a point may be and still count as on it. */
    private static final int TOLERANCE = 2;

    private static final double FLATNESS = 0.5;

    private EdgeGeometry() {
    }

    /**
     * @return the centre of the bounds of the shape
     */
    public static Point centre(Shape shape) {
        Rectangle2D b = shape.getBounds2D();
        return new Point((int) Math.round(b.getCenterX()), (int) Math.round(b.getCenterY()));
    }

    /**
     * @param shape an outline, or null
     * @param point a point meant to be in the shape, or null
     * @return the point if it is in the shape or on its outline, else the
     * centre of the shape
     */
    public static Point anchor(Shape shape, Point point) {
        if (shape == null) {
            return point == null ? null : new Point(point);
        }
        if (point != null && (shape.contains(point)
                || shape.intersects(point.x - TOLERANCE, point.y - TOLERANCE, 2 * TOLERANCE, 2 * TOLERANCE))) {
            return new Point(point);
        }
        return centre(shape);
    }

    /**
     * The point where the segment from {@code inner} to {@code outer} leaves
     * the shape for the last time, that is its crossing with the outline
     * nearest to {@code outer}.
     *
     * @param shape an outline, or null
     * @return the crossing, or {@code inner} when the segment does not cross
     * the outline or there is no shape
     */
    public static Point clip(Shape shape, Point inner, Point outer) {
        if (shape == null || outer == null || inner.equals(outer)) {
            return new Point(inner);
        }
        double dx = outer.x - inner.x;
        double dy = outer.y - inner.y;
        double best = -1;
        double[] c = new double[6];
        double startX = 0;
        double startY = 0;
        double lastX = 0;
        double lastY = 0;
        for (PathIterator it = shape.getPathIterator(null, FLATNESS); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            double x;
            double y;
            if (type == PathIterator.SEG_MOVETO) {
                startX = lastX = c[0];
                startY = lastY = c[1];
                continue;
            } else if (type == PathIterator.SEG_CLOSE) {
                x = startX;
                y = startY;
            } else {
                x = c[0];
                y = c[1];
            }
            double t = crossing(inner.x, inner.y, dx, dy, lastX, lastY, x - lastX, y - lastY);
            if (t > best) {
                best = t;
            }
            lastX = x;
            lastY = y;
        }
        if (best < 0) {
            return new Point(inner);
        }
        return new Point((int) Math.round(inner.x + best * dx), (int) Math.round(inner.y + best * dy));
    }

    /**
     * Puts the ends of a path on the outlines of its symbols: the first
     * point becomes where the path leaves the source outline, starting from
     * {@code fromAnchor}, the last where it leaves the target outline,
     * starting from {@code toAnchor}. An anchor outside its outline is
     * replaced by the centre of the outline. An end without a shape is left
     * as it is.
     *
     * @param points the path, changed in place; nothing is done to fewer than
     * two points
     */
    public static void clipEnds(List<Point> points, Shape fromShape, Point fromAnchor, Shape toShape,
            Point toAnchor) {
        int last = points.size() - 1;
        if (last < 1) {
            return;
        }
        Point start = fromShape == null ? points.get(0) : anchor(fromShape, fromAnchor);
        Point end = toShape == null ? points.get(last) : anchor(toShape, toAnchor);
        Point afterStart = last == 1 ? end : points.get(1);
        Point beforeEnd = last == 1 ? start : points.get(last - 1);
        points.set(0, clip(fromShape, start, afterStart));
        points.set(last, clip(toShape, end, beforeEnd));
    }

    /**
     * @return the polyline through the points; empty if there are none
     */
    public static Path2D polyline(List<Point> points) {
        Path2D.Double path = new Path2D.Double();
        if (points == null) {
            return path;
        }
        for (Point p : points) {
            if (path.getCurrentPoint() == null) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        return path;
    }

    // The parameter along the first segment (start p, direction d) where it
    // crosses the second one (start q, direction e), or -1 if it does not.
    private static double crossing(double px, double py, double dx, double dy,
            double qx, double qy, double ex, double ey) {
        double denominator = dx * ey - dy * ex;
        if (Math.abs(denominator) < 1e-9) {
            return -1;
        }
        double wx = qx - px;
        double wy = qy - py;
        double t = (wx * ey - wy * ex) / denominator;
        double u = (wx * dy - wy * dx) / denominator;
        return t >= 0 && t <= 1 && u >= 0 && u <= 1 ? t : -1;
    }
}
