package se.pelrabex.mt.tools.geom;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Geometry helpers for shapes, and the directions and orientations used when
 * placing things relative to a shape.
 */
public final class ShapeTools {

    /** How far curves may deviate from the lines that approximate them. */
    private static final double FLATNESS = 0.1;

    /** Tolerance, relative to the segment lengths, for parallel segments. */
    private static final double EPSILON = 1e-10;

    /**
     * A side of, or position relative to, a shape. TOP and BOTTOM are
     * vertical positions, LEFT and RIGHT horizontal ones, and CENTER is the
     * middle in either direction.
     */
    public enum Direction {
        TOP, BOTTOM, LEFT, RIGHT, CENTER
    }

    /** The direction of a line or an alignment. */
    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    private ShapeTools() {
    }

    /**
     * The exact bounds of a shape. Unlike {@link Shape#getBounds2D()}, which
     * may include the control points of curves, this is the smallest
     * rectangle that encloses the outline itself.
     *
     * @param shape the shape
     * @param transform applied to the shape first, or {@code null} for none
     * @param result the rectangle to store the bounds in, or {@code null} for
     * a new one
     * @return {@code result}, or the new rectangle; an empty rectangle at the
     * origin for a shape without segments
     */
    public static Rectangle2D getBounds(Shape shape, AffineTransform transform, Rectangle2D result) {
        if (result == null) {
            result = new Rectangle2D.Double();
        }
        double[] box = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        double[] c = new double[6];
        double curX = 0, curY = 0, moveX = 0, moveY = 0;
        for (PathIterator pi = shape.getPathIterator(transform); !pi.isDone(); pi.next()) {
            switch (pi.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    curX = moveX = c[0];
                    curY = moveY = c[1];
                    break;
                case PathIterator.SEG_LINETO:
                    include(box, curX, curY);
                    include(box, c[0], c[1]);
                    curX = c[0];
                    curY = c[1];
                    break;
                case PathIterator.SEG_QUADTO:
                    include(box, curX, curY);
                    include(box, c[2], c[3]);
                    includeQuadExtremum(box, curX, curY, c[0], c[1], c[2], c[3]);
                    curX = c[2];
                    curY = c[3];
                    break;
                case PathIterator.SEG_CUBICTO:
                    include(box, curX, curY);
                    include(box, c[4], c[5]);
                    includeCubicExtrema(box, curX, curY, c[0], c[1], c[2], c[3], c[4], c[5]);
                    curX = c[4];
                    curY = c[5];
                    break;
                case PathIterator.SEG_CLOSE:
                    include(box, curX, curY);
                    curX = moveX;
                    curY = moveY;
                    break;
                default:
                    break;
            }
        }
        if (box[0] > box[2]) {
            result.setRect(0, 0, 0, 0);
        } else {
            result.setFrameFromDiagonal(box[0], box[1], box[2], box[3]);
        }
        return result;
    }

    /**
     * The points where the outlines of two shapes cross or touch. Curves are
     * approximated by lines; where the outlines run along each other, the ends
     * of the shared part are returned. A shape that lies entirely inside the
     * other has no intersections with it.
     *
     * @param a a shape
     * @param b another shape
     * @return the intersection points, without duplicates; empty if the
     * outlines do not meet
     */
    public static List<Point2D> intersections(Shape a, Shape b) {
        List<double[]> segmentsA = segments(a);
        List<double[]> segmentsB = segments(b);
        if (segmentsA.isEmpty() || segmentsB.isEmpty()
                || !overlaps(extent(segmentsA), extent(segmentsB))) {
            return Collections.emptyList();
        }
        Set<Point2D> points = new LinkedHashSet<>();
        for (double[] sa : segmentsA) {
            for (double[] sb : segmentsB) {
                if (overlaps(sa, sb)) {
                    intersect(sa, sb, points);
                }
            }
        }
        return new ArrayList<>(points);
    }

    private static void include(double[] box, double x, double y) {
        box[0] = Math.min(box[0], x);
        box[1] = Math.min(box[1], y);
        box[2] = Math.max(box[2], x);
        box[3] = Math.max(box[3], y);
    }

    private static void includeQuadExtremum(double[] box, double x0, double y0,
            double x1, double y1, double x2, double y2) {
        // B'(t) = 0 at t = (p0 - p1) / (p0 - 2 p1 + p2), per axis
        for (double t : new double[]{quadRoot(x0, x1, x2), quadRoot(y0, y1, y2)}) {
            if (t > 0 && t < 1) {
                double u = 1 - t;
                include(box, u * u * x0 + 2 * u * t * x1 + t * t * x2,
                        u * u * y0 + 2 * u * t * y1 + t * t * y2);
            }
        }
    }

    private static double quadRoot(double p0, double p1, double p2) {
        double d = p0 - 2 * p1 + p2;
        return d == 0 ? Double.NaN : (p0 - p1) / d;
    }

    private static void includeCubicExtrema(double[] box, double x0, double y0,
            double x1, double y1, double x2, double y2, double x3, double y3) {
        List<Double> ts = new ArrayList<>(4);
        cubicRoots(x0, x1, x2, x3, ts);
        cubicRoots(y0, y1, y2, y3, ts);
        for (double t : ts) {
            double u = 1 - t;
            double b0 = u * u * u, b1 = 3 * u * u * t, b2 = 3 * u * t * t, b3 = t * t * t;
            include(box, b0 * x0 + b1 * x1 + b2 * x2 + b3 * x3,
                    b0 * y0 + b1 * y1 + b2 * y2 + b3 * y3);
        }
    }

    /**
     * Adds the parameters in (0, 1) where the derivative of a cubic Bézier
     * coordinate is zero: B'(t)/3 = a t^2 + b t + c.
     */
    private static void cubicRoots(double p0, double p1, double p2, double p3, List<Double> ts) {
        double a = -p0 + 3 * p1 - 3 * p2 + p3;
        double b = 2 * (p0 - 2 * p1 + p2);
        double c = p1 - p0;
        double scale = Math.max(Math.max(Math.abs(a), Math.abs(b)), Math.abs(c));
        if (scale == 0) {
            return;
        }
        if (Math.abs(a) <= EPSILON * scale) {
            if (b != 0) {
                addIfInside(-c / b, ts);
            }
            return;
        }
        double disc = b * b - 4 * a * c;
        if (disc < 0) {
            return;
        }
        double sq = Math.sqrt(disc);
        addIfInside((-b + sq) / (2 * a), ts);
        addIfInside((-b - sq) / (2 * a), ts);
    }

    private static void addIfInside(double t, List<Double> ts) {
        if (t > 0 && t < 1) {
            ts.add(t);
        }
    }

    /** The outline as line segments {x1, y1, x2, y2}, curves flattened. */
    private static List<double[]> segments(Shape shape) {
        List<double[]> result = new ArrayList<>();
        double[] c = new double[6];
        double curX = 0, curY = 0, moveX = 0, moveY = 0;
        for (PathIterator pi = shape.getPathIterator(null, FLATNESS); !pi.isDone(); pi.next()) {
            switch (pi.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    curX = moveX = c[0];
                    curY = moveY = c[1];
                    break;
                case PathIterator.SEG_LINETO:
                    result.add(new double[]{curX, curY, c[0], c[1]});
                    curX = c[0];
                    curY = c[1];
                    break;
                case PathIterator.SEG_CLOSE:
                    if (curX != moveX || curY != moveY) {
                        result.add(new double[]{curX, curY, moveX, moveY});
                    }
                    curX = moveX;
                    curY = moveY;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    private static double[] extent(List<double[]> segments) {
        double[] box = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (double[] s : segments) {
            include(box, s[0], s[1]);
            include(box, s[2], s[3]);
        }
        return new double[]{box[0], box[1], box[2], box[3]};
    }

    /**
     * Whether the axis-aligned boxes of two segments (or extents, both given
     * as two corner points) overlap, touching included.
     */
    private static boolean overlaps(double[] s, double[] t) {
        return Math.max(s[0], s[2]) >= Math.min(t[0], t[2])
                && Math.max(t[0], t[2]) >= Math.min(s[0], s[2])
                && Math.max(s[1], s[3]) >= Math.min(t[1], t[3])
                && Math.max(t[1], t[3]) >= Math.min(s[1], s[3]);
    }

    /** Adds the points that segments s and t have in common. */
    private static void intersect(double[] s, double[] t, Set<Point2D> points) {
        double px = s[0], py = s[1], rx = s[2] - s[0], ry = s[3] - s[1];
        double qx = t[0], qy = t[1], sx = t[2] - t[0], sy = t[3] - t[1];
        double rr = rx * rx + ry * ry;
        double ss = sx * sx + sy * sy;
        if (rr == 0 || ss == 0) {
            // a segment of zero length is a point
            if (rr == 0 && ss == 0) {
                if (px == qx && py == qy) {
                    points.add(new Point2D.Double(px, py));
                }
            } else if (rr == 0) {
                addIfOnSegment(px, py, t, points);
            } else {
                addIfOnSegment(qx, qy, s, points);
            }
            return;
        }
        double qpx = qx - px, qpy = qy - py;
        double cross = rx * sy - ry * sx;
        if (Math.abs(cross) <= EPSILON * Math.sqrt(rr * ss)) {
            // parallel: only collinear segments can share points
            if (Math.abs(qpx * ry - qpy * rx) > EPSILON * (rr + Math.sqrt(rr) * Math.hypot(qpx, qpy))) {
                return;
            }
            double t0 = (qpx * rx + qpy * ry) / rr;
            double t1 = t0 + (sx * rx + sy * ry) / rr;
            double lo = Math.max(0, Math.min(t0, t1));
            double hi = Math.min(1, Math.max(t0, t1));
            if (lo <= hi) {
                points.add(new Point2D.Double(px + lo * rx, py + lo * ry));
                points.add(new Point2D.Double(px + hi * rx, py + hi * ry));
            }
            return;
        }
        double u = (qpx * ry - qpy * rx) / cross; // position on t
        double v = (qpx * sy - qpy * sx) / cross; // position on s
        if (v >= 0 && v <= 1 && u >= 0 && u <= 1) {
            points.add(new Point2D.Double(px + v * rx, py + v * ry));
        }
    }

    private static void addIfOnSegment(double x, double y, double[] seg, Set<Point2D> points) {
        double rx = seg[2] - seg[0], ry = seg[3] - seg[1];
        double dx = x - seg[0], dy = y - seg[1];
        double rr = rx * rx + ry * ry;
        double along = (dx * rx + dy * ry) / rr;
        if (along >= 0 && along <= 1
                && Math.abs(dx * ry - dy * rx) <= EPSILON * (rr + Math.sqrt(rr) * Math.hypot(dx, dy))) {
            points.add(new Point2D.Double(x, y));
        }
    }
}
