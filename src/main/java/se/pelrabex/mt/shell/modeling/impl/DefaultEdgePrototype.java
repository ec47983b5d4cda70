/*
 * Holds an edge while the user is still drawing it. setCurrentPoint tracks the pointer and the
 * vertex under it. pushCurrentPoint commits a point: the first push fixes the start vertex and
 * point, and later pushes route new control points through the EdgeRouter and may fix the target
 * vertex. The edge counts as closed once both ends are set, and after that it ignores all pointer
 * updates and pushes. getShape builds the edge, or a preview that includes the current pointer
 * position, with crossing markers against existing edges that use the same router. The result is
 * cached until the next setCurrentPoint.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.Point;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.router.IntersectionPoint;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgePath;
import se.pelrabex.mt.shell.modeling.EdgePrototype;
import se.pelrabex.mt.shell.modeling.ModelingModel;

/**
 * Default implementation of {@link EdgePrototype}.
 */
public class DefaultEdgePrototype implements EdgePrototype {

    /**
     * Null until the first push; after that, replaced with the router's result on each later push.
     */
    private List<Point> points;
    private Point currentPoint;
    private MTCompleteVertex clickedOnVertex;
    private Shape clickedOnShape;
    private final ModelingModel model;
    private Shape fromShape;
    private MTCompleteVertex fromVertex;
    private MTCompleteVertex toVertex;
    private MTCompleteVertex toVertexCandidate;
    private final EdgeRouter router;
    /**
     * Cleared by every setCurrentPoint call, and rebuilt lazily by getShape.
     */
    private Shape cachedEdgeShape;
    /**
     * Segments handed unchanged to the router on every call to appendControlPoint.
     */
    private final List<Point[]> otherSegments;
    private boolean keepPlacing = true;

    public DefaultEdgePrototype(final ModelingModel model, final EdgeRouter router, final List<Point[]> otherSegments) {
        super();
        this.model = model;
        this.router = router;
        this.otherSegments = otherSegments;
    }

    @Override
    public boolean isKeepPlacing() {
        return keepPlacing;
    }

    public void setKeepPlacing(final boolean keepPlacing) {
        this.keepPlacing = keepPlacing;
    }

    @Override
    public void setCurrentPoint(final Point p, final MTCompleteVertex vertex) {
        if (isClosed()) {
            return;
        }
        currentPoint = p;
        // Outline and candidate are recomputed only when the vertex under the pointer changes, not
        // on every move.
        if (vertex != clickedOnVertex) {
            clickedOnVertex = vertex;
            if (clickedOnVertex == null) {
                clickedOnShape = null;
            } else {
                clickedOnShape = clickedOnVertex.getDrawable().getOutline(clickedOnVertex.getBounds());
            }
            // After the start is fixed, the candidate always follows the vertex under the pointer,
            // becoming null when the pointer leaves a vertex.
            if (fromVertex != null) { // edge already started
                toVertexCandidate = clickedOnVertex;
            }
        }
        cachedEdgeShape = null;
    }

    @Override
    public void pushCurrentPoint() {
        if (isClosed()) {
            return;
        }

        // setCurrentPoint must be called at least once before the first push.
        if (currentPoint == null) {
            throw new IllegalStateException("current point is null");
        }
        if (points == null) {
            points = new ArrayList<>();
            points.add(currentPoint);
            // The first push must happen over a vertex, since the start outline is taken from
            // clickedOnVertex.
            fromVertex = clickedOnVertex;
            fromShape = fromVertex.getDrawable().getOutline(fromVertex.getBounds());
        } else {
            // The committed route goes from the start outline to the outline under the pointer,
            // which is null when the pointer is over empty space.
            points = router.appendControlPoint(points, currentPoint, fromShape, clickedOnShape, otherSegments);
            // Setting toVertex here closes the edge, so no further points are accepted after this
            // push.
            if (clickedOnVertex != null) {
                toVertex = clickedOnVertex;
            } else if (toVertexCandidate != null) {
                toVertex = toVertexCandidate;
            }
        }
    }

    public MTCompleteVertex getToVertexCandidate() {
        return toVertexCandidate;
    }

    @Override
    public MTCompleteVertex getFromVertex() {
        return fromVertex;
    }

    @Override
    public boolean isEmpty() {
        return points == null || points.isEmpty();
    }

    @Override
    public boolean isClosed() {
        return fromVertex != null && toVertex != null;
    }

    @Override
    public Shape getShape() {
        if (isEmpty()) {
            return null;
        }

        if (cachedEdgeShape == null) {
            Collection<MTCompleteEdge> edges = model.getModelData().getEdges();
            List<IntersectionPoint> intersections = new ArrayList<>();
            // A closed edge is drawn from its committed points only; an open edge gets a preview
            // that routes to the current pointer without storing the result.
            if (isClosed()) {
                for (MTCompleteEdge completeEdge : edges) {
                    addIntersections(completeEdge.getPath(), points, intersections);
                }
                addIntersections(points, points, intersections);

                cachedEdgeShape = router.createShape(points, intersections, Collections.EMPTY_LIST);
            } else {
                List<Point> result = router.appendControlPoint(points, currentPoint, fromShape, clickedOnShape, otherSegments);

                // A one-point route gets a second point one pixel down and right, so (10, 20)
                // becomes (10, 20) to (11, 21) and the shape has a segment to draw.
                if (result.size() == 1) {
                    Point p = result.get(0);
                    result.add(new Point(p.x + 1, p.y + 1));
                }
                for (MTCompleteEdge completeEdge : edges) {
                    addIntersections(completeEdge.getPath(), result, intersections);
                }
                // Passing the same list twice marks crossings of the edge with itself.
                addIntersections(result, result, intersections);

                cachedEdgeShape = router.createShape(result, intersections, Collections.EMPTY_LIST);
            }
        }

        return cachedEdgeShape;
    }

    @Override
    public List<Point> getPoints() {
        return points;
    }

    @Override
    public MTCompleteVertex getToVertex() {
        return clickedOnVertex;
    }

    @Override
    public List<Point> getPoints(final MTCompleteVertex to) {
        Shape toShape = to.getDrawable().getOutline(to.getBounds());
        Point toCenter = new Point((int)toShape.getBounds().getCenterX(), (int)toShape.getBounds().getCenterY());
        // The target centre moves one pixel toward the last committed point; with last point (10,
        // 10) and centre (50, 30) it becomes (49, 29), and an equal coordinate moves up by one.
        if (!points.isEmpty()) {
            // shift the target one pixel towards the last point
            Point from = points.get(points.size() - 1);
            if (from.x < toCenter.x) {
                toCenter.x--;
            } else {
                toCenter.x++;
            }
            if (from.y < toCenter.y) {
                toCenter.y--;
            } else {
                toCenter.y++;
            }
        }
        return router.appendControlPoint(points, toCenter, fromShape, toShape, otherSegments);
    }

    private void addIntersections(final MTEdgePath path, final List<Point> pointList, final List<IntersectionPoint> intersections) {
        // Only edges routed by an equal router are compared; the new points form the first list,
        // so the segment index stored in each crossing refers to the existing edge.
        if (path.hasEqualRouter(router)) {
            addIntersections(pointList, path.getControlPoints(), intersections);
        }
    }

    /**
     * Segments of the first list are sorted by orientation: equal x means vertical, and any other
     * segment, including a diagonal one, counts as horizontal.
     */
    private void addIntersections(final List<Point> path, final List<Point> otherPath, final List<IntersectionPoint> intersections) {
        // record horizontal and vertical segments for the path
        List<Point[]> horizontalSegments = new ArrayList<>();
        List<Point[]> verticalSegments = new ArrayList<>();
        // List equality compares the points, so this is true for the self check and whenever both
        // lists hold the same points.
        boolean selfIntersecting = path.equals(otherPath);

        for (int i = 0; i < path.size() - 1; i++) {
            Point p1 = path.get(i);
            Point p2 = path.get(i + 1);
            if (p1.x == p2.x) {
                verticalSegments.add(new Point[] {
                    p1, p2
                });
            } else {
                horizontalSegments.add(new Point[] {
                    p1, p2
                });
            }
        }

        // detect intersections
        for (int i = 0; i < otherPath.size() - 1; i++) {
            Point p1 = otherPath.get(i);
            Point p2 = otherPath.get(i + 1);
            if (p1.x == p2.x) {
                // check all horizontal segments for intersections with this vertical segment
                int y1 = p1.y;
                int y2 = p2.y;
                if (y1 > y2) {
                    y1 = p2.y;
                    y2 = p1.y;
                }
                for (Point[] horizontalPoints : horizontalSegments) {
                    int x1 = horizontalPoints[0].x;
                    int x2 = horizontalPoints[1].x;
                    if (x1 > x2) {
                        x1 = horizontalPoints[1].x;
                        x2 = horizontalPoints[0].x;
                    }
                    // Strict comparisons skip touching ends; vertical (5,0)-(5,10) crosses
                    // horizontal (0,4)-(10,4) at (5,4), but a horizontal at y 10 would not count.
                    if (y1 < horizontalPoints[0].y && y2 > horizontalPoints[0].y) {
                        if (x1 < p1.x && x2 > p1.x) {
                            // intersection
                            IntersectionPoint point = new IntersectionPoint(new Point(p1.x, horizontalPoints[0].y), selfIntersecting, i, 0);
                            if (!intersections.contains(point)) {
                                intersections.add(point);
                            }
                        }
                    }
                }
            } else {
                // check all vertical segments for intersections with this horizontal segment
                int x1 = p1.x;
                int x2 = p2.x;
                if (x1 > x2) {
                    x1 = p2.x;
                    x2 = p1.x;
                }
                for (Point[] verticalPoints : verticalSegments) {
                    int y1 = verticalPoints[0].y;
                    int y2 = verticalPoints[1].y;
                    if (y1 > y2) {
                        y1 = verticalPoints[1].y;
                        y2 = verticalPoints[0].y;
                    }
                    // This mirrors the vertical case: the crossing lies at the vertical segment's
                    // x and this segment's y, with ends again excluded.
                    if (x1 < verticalPoints[0].x && x2 > verticalPoints[0].x) {
                        if (y1 < p1.y && y2 > p1.y) {
                            // intersection
                            IntersectionPoint point = new IntersectionPoint(new Point(verticalPoints[0].x, p1.y), selfIntersecting, i, 1);
                            if (!intersections.contains(point)) {
                                intersections.add(point);
                            }
                        }
                    }
                }

            }
        }
    }

}
