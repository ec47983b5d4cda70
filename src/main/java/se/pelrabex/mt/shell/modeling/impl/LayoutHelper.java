/*
 * Answers geometric queries over the visible content of a ModelingModel. getClosestVertex scans
 * the visible vertices for the nearest one lying within 45 degrees of a compass direction from the
 * source's centre. getCollisions gathers every vertex outline, edge path and per-language label
 * box that an AvoidFilter does not exclude, then reports which of them overlap a given shape. Each
 * call reads the model afresh, so results follow its current content.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.Point;
import java.awt.Shape;
import java.util.HashSet;
import java.util.Set;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.server.Direction;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.tools.geom.ShapeTools;

public class LayoutHelper {

    private ModelingModel model;

    public LayoutHelper(ModelingModel model) {
        this.model = model;
    }

    /**
     * Returns null when no other vertex qualifies. Centres are truncated to ints. Example: with
     * the source centre at (100,100) and direction E, a vertex at (150,120) qualifies because 150
     * >= 100 and 50 >= 20, at a distance of about 53.9. One at (110,160) does not qualify, because
     * 10 < 60.
     */
    public MTCompleteVertex getClosestVertex(MTCompleteVertex source, Direction direction) {
        Point sourceCenter = new Point(
            (int) source.getBounds().getCenterX(),
            (int) source.getBounds().getCenterY());
        MTCompleteVertex closest = null;
        double dist = Double.MAX_VALUE;
        for (MTCompleteVertex vertex : model.getVisibleVertices()) {
            if (vertex != source) {
                Point center = new Point(
                    (int) vertex.getBounds().getCenterX(),
                    (int) vertex.getBounds().getCenterY());
                boolean ok = false;
                switch (direction) {
                    case N:
                        // Because the test uses >=, points exactly on a diagonal qualify for both
                        // neighbouring directions, and a vertex sharing the source's centre
                        // qualifies for every direction.
                        ok = center.y <= sourceCenter.y && Math.abs(center.y - sourceCenter.y) >= Math.abs(center.x - sourceCenter.x);
                        break;
                    case S:
                        ok = center.y >= sourceCenter.y && Math.abs(center.y - sourceCenter.y) >= Math.abs(center.x - sourceCenter.x);
                        break;
                    case W:
                        ok = center.x <= sourceCenter.x && Math.abs(center.x - sourceCenter.x) >= Math.abs(center.y - sourceCenter.y);
                        break;
                    case E:
                        ok = center.x >= sourceCenter.x && Math.abs(center.x - sourceCenter.x) >= Math.abs(center.y - sourceCenter.y);
                        break;
                }
                if (ok) {
                    double d = sourceCenter.distance(center);
                    // The strict less-than keeps the first vertex found among equal distances, so
                    // ties follow the model's iteration order.
                    if (closest == null || d < dist) {
                        closest = vertex;
                        dist = d;
                    }
                }
            }
        }
        return closest;
    }

    /**
     * The four bounding-box tests (containment or overlap in either direction) run first. Exact
     * outline crossings from ShapeTools are computed only when all four fail. A shape can
     * therefore be reported when it merely meets the other's bounding box.
     */
    public Set<Shape> getCollisions(Shape shape, AvoidFilter filter) {
        Set<Shape> result = new HashSet<>();
        for (Shape s : getShapesToAvoid(filter)) {
            boolean test = s.contains(shape.getBounds());
            test = test || shape.contains(s.getBounds());
            test = test || s.intersects(shape.getBounds());
            test = test || shape.intersects(s.getBounds());
            test = test || !ShapeTools.intersections(s, shape).isEmpty();
            if (test) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Labels are checked per language, separately from their owner, so a vertex or edge can be
     * ignored while its labels still count, or the reverse.
     */
    private Set<Shape> getShapesToAvoid(AvoidFilter filter) {
        Set<Shape> shapes = new HashSet<>();
        for (MTCompleteVertex vertex : model.getVisibleVertices()) {
            if (!filter.ignore(vertex)) {
                shapes.add(vertex.getDrawable().getOutline(vertex.getBounds()));
            }
            for (MTLanguage lang : model.getLanguages()) {
                if (!filter.ignoreLabel(vertex, lang)) {
                    shapes.add(vertex.getLabelBounds(lang));
                }
            }
        }
        for (MTCompleteEdge edge : model.getVisibleEdges()) {
            if (!filter.ignore(edge)) {
                shapes.add(edge.getPath().createShape());
            }
            for (MTLanguage lang : model.getLanguages()) {
                if (!filter.ignoreLabel(edge, lang)) {
                    shapes.add(edge.getLabelBounds(lang));
                }
            }
        }
        return shapes;
    }

    /**
     * Returning true from any method leaves that vertex, edge or label out of the shapes a
     * collision check compares against.
     */
    public interface AvoidFilter {

        public boolean ignore(MTCompleteVertex vertex);

        public boolean ignore(MTCompleteEdge edge);

        public boolean ignoreLabel(MTCompleteVertex vertex, MTLanguage language);

        public boolean ignoreLabel(MTCompleteEdge edge, MTLanguage language);
    }
}
