package se.pelrabex.mt.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTEdgePath;
import se.pelrabex.mt.router.EdgeGeometry;

/**
 * The path of an edge. The control points include both ends, which lie on
 * the outlines of the end vertices; a path of fewer than two points is a
 * straight line between the outlines.
 */
class EdgePathImpl implements MTEdgePath {

    /** How far the path bounds reach beyond the path, so thin lines are hit. */
    private static final int BOUNDS_MARGIN = 3;

    private final Supplier<Shape> fromOutline;
    private final Supplier<Shape> toOutline;
    private final Supplier<EdgeRouter> router;
    private List<Point> points;
    private Runnable changeListener;

    /**
     * @param fromOutline the current outline of the start vertex
     * @param toOutline the current outline of the end vertex
     * @param router the current router of the edge, giving null for straight
     * lines
     * @param controlPoints the control points, taken as they are
     */
    EdgePathImpl(Supplier<Shape> fromOutline, Supplier<Shape> toOutline, Supplier<EdgeRouter> router,
            List<Point> controlPoints) {
        this.fromOutline = fromOutline;
        this.toOutline = toOutline;
        this.router = router;
        this.points = copy(controlPoints);
    }

    /**
     * @param listener called after every change of the control points, or
     * null
     */
    void setChangeListener(Runnable listener) {
        this.changeListener = listener;
    }

    @Override
    public List<Point> getControlPoints() {
        return copy(points());
    }

    @Override
    public void setControlPoints(List<Point> controlPoints) {
        change(copy(controlPoints));
    }

    /**
     * Inserts the point into the segment nearest to it.
     */
    @Override
    public void addControlPoint(Point point) {
        List<Point> result = copy(points());
        if (result.size() < 2) {
            return;
        }
        int segment = nearestSegment(result, point);
        result.add(segment + 1, new Point(point));
        clipEnds(result, result.get(0), result.get(result.size() - 1));
        change(result);
    }

    /**
     * Leaves a straight path between the centres of the end vertices, cut at
     * their outlines.
     */
    @Override
    public void clearControlPoints() {
        change(straight());
    }

    @Override
    public void moveControlPoint(List<Point> controlPoints, Point controlPoint, Point offset,
            List<Point[]> otherSegments) {
        List<Point> result = copy(controlPoints);
        if (result.size() < 2) {
            result = straight();
            if (result.isEmpty()) {
                return;
            }
        }
        int index = result.indexOf(controlPoint);
        if (index < 0) {
            index = nearestPoint(result, controlPoint);
        }
        Point moved = result.get(index);
        moved.translate(offset.x, offset.y);
        clipEnds(result, result.get(0), result.get(result.size() - 1));
        change(result);
    }

    @Override
    public void moveSegment(List<Point> controlPoints, Point[] segment, Point[] movedSegment, Point offset,
            List<Point[]> otherSegments) {
        List<Point> result = copy(controlPoints);
        if (result.size() < 2) {
            result = straight();
            if (result.isEmpty()) {
                return;
            }
        }
        int index = -1;
        for (int i = 0; i + 1 < result.size() && index < 0; i++) {
            if (result.get(i).equals(segment[0]) && result.get(i + 1).equals(segment[1])) {
                index = i;
            }
        }
        if (index < 0) {
            Point middle = new Point((segment[0].x + segment[1].x) / 2, (segment[0].y + segment[1].y) / 2);
            index = nearestSegment(result, middle);
        }
        result.get(index).translate(offset.x, offset.y);
        result.get(index + 1).translate(offset.x, offset.y);
        clipEnds(result, result.get(0), result.get(result.size() - 1));
        if (movedSegment != null && movedSegment.length >= 2) {
            movedSegment[0] = new Point(result.get(index));
            movedSegment[1] = new Point(result.get(index + 1));
        }
        change(result);
    }

    /**
     * Puts the ends back on the outlines. An end whose vertex changed keeps
     * its place relative to the vertex; when both vertices changed and an
     * offset is given, the inner points move by the offset.
     */
    @Override
    public void updateEndpoints(List<Point> controlPoints, Shape fromShape, Shape toShape, Point offset) {
        List<Point> result = copy(controlPoints);
        if (result.size() < 2) {
            change(straight());
            return;
        }
        int last = result.size() - 1;
        if (offset != null && fromShape != null && toShape != null) {
            for (int i = 1; i < last; i++) {
                result.get(i).translate(offset.x, offset.y);
            }
        }
        Point start = result.get(0);
        Point end = result.get(last);
        Shape from = fromOutline.get();
        Shape to = toOutline.get();
        if (offset == null && fromShape != null && from != null && to != null
                && from.getBounds().equals(to.getBounds())) {
            // a path from a vertex back to itself is laid out anew when the vertex changes size
            change(straight());
            return;
        }
        if (fromShape != null && from != null) {
            start = follow(start, fromShape, from);
        }
        if (toShape != null && to != null) {
            end = follow(end, toShape, to);
        }
        EdgeGeometry.clipEnds(result, from, start, to, end);
        change(result);
    }

    /**
     * Moves the centre of the bounds onto the nearest point of the path.
     */
    @Override
    public void snapLabelBoundsToPath(Rectangle labelBounds) {
        List<Point> path = points();
        if (path.isEmpty()) {
            return;
        }
        double cx = labelBounds.getCenterX();
        double cy = labelBounds.getCenterY();
        double bestX = path.get(0).x;
        double bestY = path.get(0).y;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i + 1 < path.size(); i++) {
            Point a = path.get(i);
            Point b = path.get(i + 1);
            double dx = b.x - a.x;
            double dy = b.y - a.y;
            double length = dx * dx + dy * dy;
            double t = length == 0 ? 0 : ((cx - a.x) * dx + (cy - a.y) * dy) / length;
            t = Math.max(0, Math.min(1, t));
            double x = a.x + t * dx;
            double y = a.y + t * dy;
            double distance = (x - cx) * (x - cx) + (y - cy) * (y - cy);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestX = x;
                bestY = y;
            }
        }
        labelBounds.x = (int) Math.round(bestX - labelBounds.width / 2.0);
        labelBounds.y = (int) Math.round(bestY - labelBounds.height / 2.0);
    }

    @Override
    public Shape createShape() {
        EdgeRouter r = router.get();
        List<Point> path = getControlPoints();
        if (r == null) {
            return EdgeGeometry.polyline(path);
        }
        return r.createShape(path, Collections.emptyList(), Collections.emptyList());
    }

    /**
     * @return the bounds of the control points, grown by a few pixels
     */
    @Override
    public Rectangle getPathBounds() {
        List<Point> path = points();
        if (path.isEmpty()) {
            return new Rectangle();
        }
        Rectangle bounds = new Rectangle(path.get(0));
        for (Point p : path) {
            bounds.add(p);
        }
        bounds.grow(BOUNDS_MARGIN, BOUNDS_MARGIN);
        return bounds;
    }

    /**
     * @return the point halfway along the path
     */
    @Override
    public Point getBreakdownLocation() {
        List<Point> path = points();
        if (path.isEmpty()) {
            return null;
        }
        double length = 0;
        for (int i = 0; i + 1 < path.size(); i++) {
            length += path.get(i).distance(path.get(i + 1));
        }
        double remaining = length / 2;
        for (int i = 0; i + 1 < path.size(); i++) {
            Point a = path.get(i);
            Point b = path.get(i + 1);
            double segment = a.distance(b);
            if (segment > 0 && remaining <= segment) {
                double t = remaining / segment;
                return new Point((int) Math.round(a.x + t * (b.x - a.x)), (int) Math.round(a.y + t * (b.y - a.y)));
            }
            remaining -= segment;
        }
        return new Point(path.get(0));
    }

    /**
     * @return true if both routers have the same id, or there are none
     */
    @Override
    public boolean hasEqualRouter(EdgeRouter other) {
        EdgeRouter own = router.get();
        if (own == null || other == null) {
            return own == other;
        }
        return own.getID().equals(other.getID());
    }

    // The control points; a path of fewer than two points becomes straight.
    private List<Point> points() {
        if (points.size() < 2) {
            points = straight();
        }
        return points;
    }

    private void change(List<Point> newPoints) {
        points = newPoints;
        if (changeListener != null) {
            changeListener.run();
        }
    }

    // Puts the ends of the path on the outlines, starting from the anchors.
    private void clipEnds(List<Point> path, Point fromAnchor, Point toAnchor) {
        EdgeGeometry.clipEnds(path, fromOutline.get(), new Point(fromAnchor), toOutline.get(),
                new Point(toAnchor));
    }

    // The path the router lays from the centre of the start vertex to the
    // centre of the end vertex, or without a router the straight path
    // between them, cut at their outlines.
    private List<Point> straight() {
        Shape from = fromOutline.get();
        Shape to = toOutline.get();
        List<Point> result = new ArrayList<>();
        if (from == null || to == null) {
            return result;
        }
        if (router.get() != null) {
            return router.get().appendControlPoint(result, EdgeGeometry.centre(to), from, to, new ArrayList<>());
        }
        result.add(EdgeGeometry.centre(from));
        result.add(EdgeGeometry.centre(to));
        EdgeGeometry.clipEnds(result, from, result.get(0), to, result.get(1));
        return result;
    }

    // Where the point lies on the new shape if it kept its place relative
    // to the old one.
    private static Point follow(Point p, Shape oldShape, Shape newShape) {
        Rectangle2D o = oldShape.getBounds2D();
        Rectangle2D n = newShape.getBounds2D();
        double x = o.getWidth() > 0 ? n.getX() + (p.x - o.getX()) * n.getWidth() / o.getWidth()
                : p.x + n.getCenterX() - o.getCenterX();
        double y = o.getHeight() > 0 ? n.getY() + (p.y - o.getY()) * n.getHeight() / o.getHeight()
                : p.y + n.getCenterY() - o.getCenterY();
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    private static int nearestSegment(List<Point> path, Point p) {
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i + 1 < path.size(); i++) {
            Point a = path.get(i);
            Point b = path.get(i + 1);
            double distance = Line2D.ptSegDistSq(a.x, a.y, b.x, b.y, p.x, p.y);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    private static int nearestPoint(List<Point> path, Point p) {
        int best = 0;
        for (int i = 1; i < path.size(); i++) {
            if (path.get(i).distanceSq(p) < path.get(best).distanceSq(p)) {
                best = i;
            }
        }
        return best;
    }

    private static List<Point> copy(List<Point> source) {
        List<Point> result = new ArrayList<>();
        if (source != null) {
            for (Point p : source) {
                result.add(new Point(p));
            }
        }
        return result;
    }
}
