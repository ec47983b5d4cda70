/*
 * Aligns, resizes, spaces out or arranges in a circle a selection of vertices relative to a lead
 * vertex, as an undoable edit. The constructor fixes the selection and the lead; in the spacing
 * modes it sorts the selection by centre and makes the first vertex the lead. doAlign computes new
 * bounds and moves unselected, unfrozen vertices held inside a moved holder by the same offset. It
 * also refits the edges of moved vertices. On its first run it records the original vertex bounds
 * and edge control points that undo restores, so doAlign must run before undo. save queues storage
 * of every vertex and edge touched, and redo reruns doAlign and then save.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

public class AlignEdit extends ModelingEdit {
    private ModelingModel.AlignType
            alignType;
    /**
     * Bounds before the first doAlign run, keyed by vertex; null until then and filled only during
     * that run, so reruns keep the originals.
     */
    private Map<MTCompleteVertex, Rectangle>
            oldVertexBounds;
    /**
     * Control points of each edge before its first adjustment in the first doAlign run; undo puts
     * these back.
     */
    private Map<MTCompleteEdge, List<Point>>
            oldEdgeControlPoints;
    /**
     * Every vertex whose bounds doAlign set, inner vertices included; save and undo iterate this
     * set and it only grows.
     */
    private Set<MTCompleteVertex> affectedVertices =
            new HashSet<>();
    private Set<MTCompleteEdge> affectedEdges =
            new HashSet<>();
    /**
     * True for the modes that only reposition vertices; ALIGN_CIRCLE, the size modes and any other
     * type leave it false.
     */
    private boolean isMovementAlign;
    /**
     * The vertices to align, which always include the lead; sorted by centre in the spacing modes.
     */
    private List<MTCompleteVertex> selectedVertices;
    /**
     * Vertex whose bounds are the reference; setBounds leaves it in place except in circle mode.
     * In the spacing modes it is the leftmost or topmost vertex.
     */
    private MTCompleteVertex lead;

    public AlignEdit(DefaultModelingModel model, MTCompleteVertex aligner,
            Collection<MTCompleteVertex> toAlign, ModelingModel.AlignType type,
            Grid grid, MTRemoteChangeHandler errorHandler) {
        super(model, null, errorHandler);
        this.alignType = type;
        switch (type) {
        case ALIGN_BOTTOM:
        case ALIGN_HORIZONTAL:
        case ALIGN_HORIZONTAL_SPACING:
        case ALIGN_LEFT_EDGE:
        case ALIGN_RIGHT_EDGE:
        case ALIGN_TOP:
        case ALIGN_VERTICAL:
        case ALIGN_VERTICAL_HORIZONTAL:
        case ALIGN_VERTICAL_SPACING:
            isMovementAlign = true;
            break;
        default:
            isMovementAlign = false;
        }
        selectedVertices = new ArrayList<>(toAlign);
        lead = aligner;
        // The aligner is added when the caller did not include it, so it takes part in sorting,
        // bounding and circle placement.
        if (!selectedVertices.contains(lead)) {
            selectedVertices.add(lead);
        }
        if (alignType == ModelingModel.AlignType.ALIGN_HORIZONTAL_SPACING) {
            // Sorts left to right by centre x; the leftmost becomes lead, and it and the rightmost
            // keep their places while the ones between are spread.
            Collections.sort(selectedVertices, (o1, o2) ->
                o1.getBounds().getCenterX() < o2.getBounds().getCenterX() ?
                    -1: o1.getBounds().getCenterX() ==
                            o2.getBounds().getCenterX()? 0: 1);
            lead = selectedVertices.isEmpty()? null: selectedVertices.get(0);
        } else if (alignType == ModelingModel.AlignType.ALIGN_VERTICAL_SPACING) {
            Collections.sort(selectedVertices, (o1, o2) ->
                o1.getBounds().getCenterY() < o2.getBounds().getCenterY() ?
                    -1: o1.getBounds().getCenterY() ==
                            o2.getBounds().getCenterY()? 0: 1);
            lead = selectedVertices.isEmpty()? null: selectedVertices.get(0);
        }
    }

    @Override
    public void save() {
        // Queues storage for everything recorded as touched, including vertices moved in any
        // earlier run.
        affectedVertices.stream().forEach(
                v -> v.queueSave(getExceptionHandler()));
        affectedEdges.stream().forEach(
                edge -> edge.queueSave(getExceptionHandler()));
    }

    @Override
    public void redo() throws CannotRedoException {
        // Redo recomputes the alignment from current bounds instead of replaying stored results;
        // oldVertexBounds already exists, so the first run's originals are kept for undo.
        doAlign();
        save();
        super.redo();
        fireChange();
    }

    @Override
    public void undo() throws CannotUndoException {
        affectedVertices.stream().forEach(v -> {
            // Only vertices with a recorded original are restored; a copy is passed so the stored
            // rectangle is not handed to the vertex and can be reused by a later undo.
            Rectangle old = oldVertexBounds.get(v);
            if (old != null) {
                v.setBounds(new Rectangle(old));
            }
        });
        affectedEdges.stream().forEach(edge -> {
            // Edges get back the control points recorded before their first adjustment.
            List<Point> points = oldEdgeControlPoints.get(edge);
            if (points != null) {
                edge.getPath().setControlPoints(points);
            }
        });
        save();
        super.undo();
        fireChange();
    }

    public void doAlign() {
        if (lead == null) {
            return;
        }
        boolean storeOld = false;
        // The first run creates both history maps and sets storeOld; later runs leave them
        // untouched so undo returns to the state before the first run.
        if (oldVertexBounds == null) {
            oldVertexBounds = new HashMap<>();
            storeOld = true;
            oldEdgeControlPoints = new HashMap<>();
        }
        // Reference values are copied once before the loop, so moving the lead in circle mode does
        // not shift the reference for later vertices.
        Rectangle alignToBounds = lead.getBounds();
        int alignY = alignToBounds.y;
        double alignCenterY = alignToBounds.getCenterY();
        int alignH = alignToBounds.height;
        int alignX = alignToBounds.x;
        double alignCenterX = alignToBounds.getCenterX();
        int alignW  = alignToBounds.width;
        Set<MTCompleteVertex> innerVertices = findInnerVertices();
        if (alignType == ModelingModel.AlignType.ALIGN_HORIZONTAL_SPACING) {
            List<MTCompleteVertex> spacingVertices =
                    findVerticesForSpacing(selectedVertices, innerVertices);
            doHorizontalSpacing(spacingVertices, storeOld);
        } else if (alignType == ModelingModel.AlignType.ALIGN_VERTICAL_SPACING) {
            List<MTCompleteVertex> spacingVertices =
                    findVerticesForSpacing(selectedVertices, innerVertices);
            doVerticalSpacing(spacingVertices, storeOld);
        } else {
            // Circle placement starts at -PI/2, the top of the circle with y growing downward, and
            // steps by 2*PI/n; with 4 vertices they go top, right, bottom, left in selection
            // order.
            double angle = -Math.PI/2.0;
            double step = 2.0*Math.PI/selectedVertices.size();
            // Bounding box of all selected vertices; only its width sets the radius, its centre
            // sets the circle's centre.
            Rectangle circleBounds = getSelectionBounds(selectedVertices, lead);
            for (int i = 0; i < selectedVertices.size(); i++) {
                MTCompleteVertex vertex = selectedVertices.get(i);
                if (innerVertices.contains(vertex) && isMovementAlign) {
                    continue;
                }
                Rectangle original = vertex.getBounds();
                Rectangle newBounds = new Rectangle(original);
                switch (alignType) {
                // Bottom edges match the lead's: lead y=100, height 40 and vertex height 20 give
                // y=120.
                case ALIGN_BOTTOM: {
                    newBounds.y = alignY + alignH - original.height;
                    break;
                }
                // Centres on the lead's horizontal centre line: lead y=100, h=40 and vertex h=21
                // give round(100+9.5)=110.
                case ALIGN_HORIZONTAL: {
                    newBounds.y  = Math.round(alignY +
                            (alignH - original.height)/2.0f);
                    break;
                }
                case ALIGN_LEFT_EDGE:
                    newBounds.x  = alignX;
                    break;
                case ALIGN_RIGHT_EDGE:
                    newBounds.x  = alignX + alignW - original.width;
                    break;
                case ALIGN_TOP:
                    newBounds.y  = alignY;
                    break;
                case ALIGN_VERTICAL: {
                    newBounds.x  = Math.round(alignX +
                            (alignW - original.width)/2.0f);
                    break;
                }
                // Snaps on one axis only, the one with the smaller centre offset: lead centre
                // (100,100) and vertex centre (103,180) give xDiff 3 < yDiff 80, so x is recentred
                // and the vertex joins the lead's column. Offsets of half a pixel or less are left
                // alone.
                case ALIGN_VERTICAL_HORIZONTAL: {
                    double xDiff = Math.abs(alignCenterX -
                            newBounds.getCenterX());
                    double yDiff = Math.abs(alignCenterY -
                            newBounds.getCenterY());
                    if (xDiff < yDiff) { // Vertical
                        if (xDiff > .5) {
                            newBounds.x = Math.round(alignX +
                                (alignW - original.width)/2.0f);
                        }
                    } else { // Horizontal
                        if (yDiff > .5) {
                            newBounds.y  = Math.round(alignY +
                                (alignH - original.height)/2.0f);
                        }
                    }
                    break;
                }
                // radius uses integer division of the width; each vertex is centred on its point
                // and truncated: box (0,0,200,100) gives centre (100,50) and radius 100, so a
                // 20x10 vertex at -PI/2 lands at (90,-55).
                case ALIGN_CIRCLE: {
                    double radius = circleBounds.width/2;
                    Point2D center = new Point2D.Double(
                            circleBounds.x + circleBounds.width/2,
                            circleBounds.y + circleBounds.height/2);
                    double x = center.getX() + radius*Math.cos(angle);
                    double y = center.getY() + radius*Math.sin(angle);
                    newBounds.x = (int)(x - newBounds.width/2.0);
                    newBounds.y = (int)(y - newBounds.height/2.0);
                    angle += step;
                    break;
                }
                // The size modes copy the lead's height, width or both and keep each vertex's
                // position.
                case ALIGN_HEIGHT:
                    newBounds.height = alignH;
                    break;
                case ALIGN_SIZE:
                    newBounds.width = alignW;
                    newBounds.height = alignH;
                    break;
                case ALIGN_WIDTH:
                    newBounds.width = alignW;
                    break;
                }
                // Unchanged vertices are skipped, so they are not recorded or saved; circle mode
                // passes true so the lead itself can move.
                if (!newBounds.equals(original)) {
                    setBounds(vertex, newBounds, storeOld, alignType ==
                            ModelingModel.AlignType.ALIGN_CIRCLE);
                }
            }
        }
    }
    
    /**
     * Collects unselected, unfrozen vertices lying wholly inside a selected holder's bounds,
     * measured before anything moves.
     */
    private Set<MTCompleteVertex> findInnerVertices() {
        HashSet<MTCompleteVertex> result = new HashSet<>();
        for (MTCompleteVertex maybeHolder: new ArrayList<>(selectedVertices)) {
            if (maybeHolder.isHolder()) {
                for (MTCompleteVertex inner: getModel().getVertices()) {
                    if (selectedVertices.contains(inner)) {
                        continue;
                    }
                    if (inner.isFrozen()) {
                        continue;
                    }
                    if (maybeHolder.getBounds().contains(inner.getBounds())) {
                        result.add(inner);
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Drops inner vertices, then any frozen vertex between the ends; the first and last stay even
     * if frozen because they fix the span: [A, B frozen, C, D] becomes [A, C, D].
     */
    private List<MTCompleteVertex> findVerticesForSpacing(
            List<MTCompleteVertex> selectedVertices,
            Collection<MTCompleteVertex> innerVertices) {
        List<MTCompleteVertex> spacingVertices = new ArrayList<>(
                selectedVertices);
        spacingVertices.removeAll(innerVertices);
        Collection<MTCompleteVertex> frozen = new HashSet<>();
        for (int i = 1; i < spacingVertices.size() - 1; i++) {
            if (spacingVertices.get(i).isFrozen()) {
                frozen.add(spacingVertices.get(i));
            }
        }
        spacingVertices.removeAll(frozen);
        return spacingVertices;
    }
    
    /**
     * Keeps the first and last vertex fixed and spreads the ones between so all gaps are equal.
     * With the first ending at x=100, the last starting at x=400 and middle widths 50 and 70,
     * totalSpace=300-120=180, giving 3 gaps of 60 and new x values 160 and 270.
     */
    private void doHorizontalSpacing(List<MTCompleteVertex> vertices,
            boolean storeOld) {
        // Needs at least three vertices; with two there is nothing between them to move.
        if (vertices.size() > 2) {
            Rectangle r = vertices.get(0).getBounds();
            int leftEdge = r.x + r.width;
            r = vertices.get(vertices.size() - 1).getBounds();
            int rightEdge = r.x;
            int numSpaces = vertices.size() - 1;
            int totalSpace = rightEdge - leftEdge;
            for (int i = 1; i < vertices.size() - 1; i++) {
                totalSpace -= vertices.get(i).getBounds().getWidth();
            }
            // When the gaps would be under one pixel each, or the middle vertices overfill the
            // span, nothing moves.
            if (totalSpace >= numSpaces) {
                double space = totalSpace/(double) numSpaces;
                double newX = leftEdge + space;
                for (int i = 1; i < vertices.size() - 1; i++) {
                    MTCompleteVertex vertex = vertices.get(i);
                    Rectangle bounds = vertex.getBounds();
                    bounds.x = (int)Math.round(newX);
                    newX += bounds.width + space;
                    setBounds(vertex, bounds, storeOld, false);
                }
            }
        }
    }
    
    /**
     * Same scheme as doHorizontalSpacing along y, using the first vertex's bottom edge, the last
     * vertex's top edge and the heights of those between.
     */
    private void doVerticalSpacing(List<MTCompleteVertex> vertices,
            boolean storeOld) {
        if (vertices.size() > 2) {
            Rectangle r = vertices.get(0).getBounds();
            int topEdge = r.y + r.height;
            r = vertices.get(vertices.size() - 1).getBounds();
            int bottomEdge = r.y;
            int numSpaces = vertices.size() - 1;
            int totalSpace = bottomEdge - topEdge;
            for (int i = 1; i < vertices.size() - 1; i++) {
                totalSpace -= vertices.get(i).getBounds().getHeight();
            }
            if (totalSpace >= numSpaces) {
                double space = totalSpace/(double) numSpaces;
                double newY = topEdge + space;
                for (int i = 1; i < vertices.size() - 1; i++) {
                    MTCompleteVertex vertex = vertices.get(i);
                    Rectangle bounds = vertex.getBounds();
                    bounds.y = (int)Math.round(newY);
                    newY += bounds.height + space;
                    setBounds(vertex, bounds, storeOld, false);
                }
            }
        }
    }
    
    /**
     * Applies new bounds, records the old ones on the first run, carries a holder's contents by
     * the same offset and refits connected edges. The lead is left untouched unless
     * storeEvenIfLead is set.
     */
    private void setBounds(MTCompleteVertex vertex, Rectangle bounds,
            boolean storeOld, boolean storeEvenIfLead) {
        if (vertex.equals(lead) && !storeEvenIfLead) {
            return;
        }
        if (storeOld) {
            oldVertexBounds.put(vertex, vertex.getBounds());
        }
        // Bounds before this change; used both to find contained vertices and to compute the
        // offset.
        Rectangle currentBounds = vertex.getBounds();
        vertex.setBounds(bounds);
        affectedVertices.add(vertex);
        List<MTCompleteVertex> innerVertices = new ArrayList<>();
        if (vertex.isHolder()) {
            for (MTCompleteVertex inner: getModel().getVertices()) {
                if (selectedVertices.contains(inner)) {
                    continue;
                }
                if (inner.isFrozen()) {
                    continue;
                }
                // Containment is tested against the holder's old bounds, so the vertices it held
                // before moving are found.
                if (currentBounds.contains(inner.getBounds())) {
                    innerVertices.add(inner);
                }
            }
        }
        // Offset is old minus new, so subtracting it moves contents with the holder: holder x from
        // 50 to 80 gives xDiff=-30 and inner x grows by 30. Size-only modes keep x and y, so the
        // offset is zero and contents stay put.
        int xDiff = currentBounds.x - vertex.getBounds().x;
        int yDiff = currentBounds.y - vertex.getBounds().y;
        for (MTCompleteVertex inner: innerVertices) {
            Rectangle innerBounds = inner.getBounds();
            if (storeOld) {
                oldVertexBounds.put(inner, innerBounds);
            }
            Rectangle newInnerBounds = new Rectangle(innerBounds);
            newInnerBounds.x -= xDiff;
            newInnerBounds.y -= yDiff;
            inner.setBounds(newInnerBounds);
            affectedVertices.add(inner);
            updateInEdges(inner, storeOld);
            updateOutEdges(inner, storeOld);
        }
        updateInEdges(vertex, storeOld);
        updateOutEdges(vertex, storeOld);
    }

    /**
     * Refits each incoming edge with the vertex's recorded old outline as the target end; when no
     * old bounds were recorded, its edges are neither adjusted nor added to affectedEdges.
     */
    private void updateInEdges(MTCompleteVertex vertex, boolean storeOld) {
        vertex.getInEdges().stream().forEach((in) -> {
            Rectangle oldBounds = oldVertexBounds.get(vertex);
            if (oldBounds != null) {
                Shape oldFrom = null;
                Shape oldTo = vertex.getDrawable().getOutline(oldBounds);
                setBounds(in, oldFrom, oldTo, storeOld);
                affectedEdges.add(in);
            }
        });
    }

    /**
     * Mirror of updateInEdges for outgoing edges, with the old outline passed as the source end.
     */
    private void updateOutEdges(MTCompleteVertex vertex, boolean storeOld) {
        vertex.getOutEdges().stream().forEach(out -> {
            Rectangle oldBounds = oldVertexBounds.get(vertex);
            if (oldBounds != null) {
                Shape oldFrom = vertex.getDrawable().getOutline(oldBounds);
                Shape oldTo = null;
                setBounds(out, oldFrom, oldTo, storeOld);
                affectedEdges.add(out);
            }
        });
    }

    /**
     * Records an edge's control points once, then either straightens it or has the path update its
     * ends from the old outline; the null shape stands for the end whose outline is not passed.
     */
    private void setBounds(MTCompleteEdge edge, Shape oldFrom,
            Shape oldTo, boolean storeOld) {
        // An edge between two moved vertices is visited twice; the containsKey check keeps its
        // points from before the first adjustment.
        if (storeOld && !oldEdgeControlPoints.containsKey(edge)) {
            oldEdgeControlPoints.put(edge, edge.getPath().getControlPoints());
        }
        if (!setDefaultControlPoints(edge)) {
            edge.getPath().updateEndpoints(edge.getPath().getControlPoints(),
                    oldFrom, oldTo, null);
        }
    }

    /**
     * Removes all controlpoints if this edge is drawn as a horizontal or
     * vertical line.
     * @return false if no round-off to vertical or horizontal line can be
     * performed.
     */
    private boolean setDefaultControlPoints(MTCompleteEdge edge) {
        if (edge.getPath().getControlPoints().size() > 2) {
            return false;
        }
        MTCompleteVertex from = edge.getFrom();
        Rectangle fromBounds = from.getBounds();
        MTCompleteVertex to = edge.getTo();
        Rectangle toBounds = to.getBounds();
        // Straightening applies only when both ends are selected, their centres share an x or a y,
        // and the boxes do not overlap along that axis; e.g. centres both at x=100, from spanning
        // y 0 to 40 and to starting at y 60 qualifies.
        if (selectedVertices.contains(from) && selectedVertices.contains(to)) {
            Point fromCenter = new Point((int) fromBounds.getCenterX(),
                    (int) fromBounds.getCenterY());
            Point toCenter = new Point((int) toBounds.getCenterX(),
                    (int) toBounds.getCenterY());
            boolean update = false;

            if (fromCenter.x == toCenter.x) {
                if (fromBounds.y + fromBounds.height < toBounds.y) {
                    update = true;
                } else if (fromBounds.y > toBounds.y + toBounds.height) {
                    update = true;
                }
            } else if (fromCenter.y == toCenter.y) {
                if (fromBounds.x + fromBounds.width < toBounds.x) {
                    update = true;
                } else if (fromBounds.x > toBounds.x + toBounds.width) {
                    update = true;
                }
            }
            if (update) {
                edge.getPath().clearControlPoints();
                return true;
            }
        }
        return false;
    }

    // Bounding rectangle of the given vertices, starting from the lead's bounds.
    private Rectangle getSelectionBounds(List<MTCompleteVertex> vertices,
            MTCompleteVertex lead) {
        Rectangle result = new Rectangle(lead.getBounds().x, lead.getBounds().y,
                lead.getBounds().width, lead.getBounds().height);
        for (MTCompleteVertex v: vertices) {
            Rectangle bounds = v.getBounds();
            result.x = Math.min(result.x, bounds.x);
            result.y = Math.min(result.y, bounds.y);
            // width and height hold the right and bottom extremes during the loop and become sizes
            // after x and y are subtracted: boxes (0,0,10,10) and (20,5,10,10) give (0,0,30,15).
            result.width = Math.max(result.width, bounds.x + bounds.width);
            result.height = Math.max(result.height, bounds.y + bounds.height);
        }
        result.width -= result.x;
        result.height -= result.y;
        return result;
    }
}
