package se.pelrabex.extensions.router;

import java.awt.Point;
import java.util.Objects;

/**
 * A point where the path of a relation crosses itself or another relation.
 * Two intersection points are equal when all their values are equal.
 */
public class IntersectionPoint {

    private final Point point;
    private final boolean selfIntersecting;
    private final int segmentIndex;
    private final int orientation;

    /**
     * @param point the crossing point
     * @param selfIntersecting true if the path crosses itself
     * @param segmentIndex the index of the crossing segment
     * @param orientation 0 if the crossing segment is vertical, 1 if it is
     * horizontal
     */
    public IntersectionPoint(Point point, boolean selfIntersecting, int segmentIndex, int orientation) {
        this.point = point;
        this.selfIntersecting = selfIntersecting;
        this.segmentIndex = segmentIndex;
        this.orientation = orientation;
    }

    /**
     * @return the crossing point
     */
    public Point getPoint() {
        return point;
    }

    /**
     * @return true if the path crosses itself
     */
    public boolean isSelfIntersecting() {
        return selfIntersecting;
    }

    /**
     * @return the index of the crossing segment
     */
    public int getSegmentIndex() {
        return segmentIndex;
    }

    /**
     * @return 0 if the crossing segment is vertical, 1 if it is horizontal
     */
    public int getOrientation() {
        return orientation;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IntersectionPoint)) {
            return false;
        }
        IntersectionPoint other = (IntersectionPoint) obj;
        return selfIntersecting == other.selfIntersecting
                && segmentIndex == other.segmentIndex
                && orientation == other.orientation
                && Objects.equals(point, other.point);
    }

    @Override
    public int hashCode() {
        return Objects.hash(point, selfIntersecting, segmentIndex, orientation);
    }
}
