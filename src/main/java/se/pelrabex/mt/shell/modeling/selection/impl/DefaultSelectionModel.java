/*
 * Keeps the live selection of a graph model: insertion-ordered vertex and edge sets, an optional
 * lead vertex, a label flag, a selection rectangle, and a current and a future edge control point
 * or segment. Most mutators fire only when something actually changed; fireSelectionChanged builds
 * a SelectionEvent with this model as source and calls every listener synchronously. The refresh
 * methods move only the future point or segment without firing, so getFutureSelection can show a
 * drag while getCurrentSelection keeps the committed value. startMutation and endMutation bracket
 * compound changes, and endMutation always fires once at the end.
 */
package se.pelrabex.mt.shell.modeling.selection.impl;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.selection.SelectionEvent;
import se.pelrabex.mt.shell.modeling.selection.SelectionListener;
import se.pelrabex.mt.shell.modeling.selection.SelectionModel;

public class DefaultSelectionModel implements SelectionModel {

    private ModelingModel model;

    private MTCompleteVertex leadSelection;

    private EventListenerList listeners = new EventListenerList();

    /**
     * LinkedHashSet ignores duplicates, so the add methods use its boolean result to skip needless
     * events, and its order gives the fallback lead vertex.
     */
    private Collection<MTCompleteVertex> vertices = new LinkedHashSet<>();

    private Collection<MTCompleteEdge> edges = new LinkedHashSet<>();

    private boolean labelSelection;

    private Rectangle selectionRect;

    /**
     * Current and future pairs: the set methods assign both together, and the refresh methods move
     * only the future one.
     */
    private Point edgeControlPoint = null;

    private Point[] edgeSegment = null;

    private Point futureEdgeControlPoint = null;

    private Point[] futureEdgeSegment = null;

    /**
     * Only read through isValueAdjusting; events still fire while it is true, so listeners must
     * check it to skip intermediate states.
     */
    private boolean isAdjusting = false;

    public DefaultSelectionModel(ModelingModel model) {
        super();
        this.model = model;
    }

    @Override
    public void addSelectionListener(SelectionListener l) {
        listeners.add(SelectionListener.class, l);
    }

    @Override
    public void removeSelectionListener(SelectionListener l) {
        listeners.remove(SelectionListener.class, l);
    }

    /**
     * Does not suppress events and does not nest: two starts followed by one end clear the flag.
     */
    public void startMutation() {
        this.isAdjusting = true;
    }

    public void endMutation() {
        this.isAdjusting = false;
        fireSelectionChanged();
    }

    boolean isValueAdjusting() {
        return isAdjusting;
    }

    @Override
    public void addToSelection(MTCompleteVertex v) {
        if (vertices.add(v))
            fireSelectionChanged();
    }

    @Override
    public void addToSelection(MTCompleteEdge e) {
        if (edges.add(e))
            fireSelectionChanged();
    }

    @Override
    public void addToSelection(Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges) {
        // Both addAll calls run before the check, so edges are added even when vertices already
        // changed, and one event covers both.
        boolean verticesAdded = this.vertices.addAll(vertices);
        boolean edgesAdded = this.edges.addAll(edges);
        if (verticesAdded || edgesAdded)
            fireSelectionChanged();
    }

    @Override
    public void setControlPointSelection(MTCompleteEdge edge, Point cp) {
        // clearSelection may fire here with the adjusting flag set and resets the lead, then only
        // this edge remains, the point becomes both current and future, and endMutation fires the
        // final state.
        startMutation();
        clearSelection();
        edges.clear();
        edges.add(edge);
        this.edgeControlPoint = cp;
        this.futureEdgeControlPoint = cp;
        this.edgeSegment = null;
        this.futureEdgeSegment = null;
        endMutation();
    }

    @Override
    public void setSegmentSelection(MTCompleteEdge edge, Point[] segment) {
        // Same sequence as setControlPointSelection, with the segment as current and future and
        // both control points cleared.
        startMutation();
        clearSelection();
        edges.clear();
        edges.add(edge);
        this.edgeSegment = segment;
        this.futureEdgeSegment = edgeSegment;
        this.edgeControlPoint = null;
        this.futureEdgeControlPoint = null;
        endMutation();
    }

    @Override
    public void refreshControlPointSelection(Point p) {
        // No event fires; the moved point is visible only through getFutureSelection until the
        // next setControlPointSelection commits one.
        futureEdgeControlPoint = p;
    }

    @Override
    public void refreshSegmentSelection(Point[] newSegment) {
        // A segment must be exactly two non-null points; anything else, such as a one-point array,
        // drops both the current and future segment and fires, while the selected edge stays
        // selected.
        if (newSegment == null || newSegment.length != 2
                || newSegment[0] == null || newSegment[1] == null) {
            this.edgeSegment = null;
            this.futureEdgeSegment = null;
            fireSelectionChanged();
            return;
        }
        // A valid segment only moves the preview and fires nothing.
        futureEdgeSegment = newSegment;
    }

    @Override
    public void removeFromSelection(MTCompleteVertex mc) {
        // Matches by UUID rather than equals, so every vertex with that UUID is dropped; the field
        // is replaced by the rebuilt set, keeping order.
        boolean mod = false;
        Set<MTCompleteVertex> newVertices = new LinkedHashSet<>();
        for (MTCompleteVertex v : vertices) {
            if (!v.getUUID().equals(mc.getUUID())) {
                newVertices.add(v);
            } else {
                mod = true;
            }
        }
        if (mod) {
            vertices = newVertices;
            fireSelectionChanged();
        }
    }

    @Override
    public void removeFromSelection(MTCompleteEdge e) {
        if (edges.remove(e))
            fireSelectionChanged();

    }

    @Override
    public void removeFromSelection(Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges) {
        boolean verticesRemoved = this.vertices.removeAll(vertices);
        boolean edgesRemoved = this.edges.removeAll(edges);
        if (verticesRemoved || edgesRemoved)
            fireSelectionChanged();
    }

    @Override
    public void clearSelection() {
        // The lead and point fields are reset even when nothing is selected, but that path returns
        // without firing and leaves labelSelection unchanged.
        leadSelection = null;
        edgeControlPoint = null;
        edgeSegment = null;
        futureEdgeControlPoint = null;
        futureEdgeSegment = null;
        if (vertices.isEmpty() && edges.isEmpty())
            return;
        labelSelection = false;
        vertices.clear();
        edges.clear();
        fireSelectionChanged();
    }

    @Override
    public void setLabelSelection(boolean labelSelection) {
        if (labelSelection != this.labelSelection) {
            this.labelSelection = labelSelection;
            fireSelectionChanged();
        }
    }

    @Override
    public Rectangle getSelectionBounds() {

        int minX, minY, maxX, maxY;
        minX = minY = Integer.MAX_VALUE;
        maxX = maxY = 0;
        // A segment, future preferred over current, takes over: the result is just the bounds of
        // the line between its two points, ignoring vertices and edges.
        if (edgeSegment != null || futureEdgeSegment != null) {
            Point[] seg = futureEdgeSegment == null ? edgeSegment
                    : futureEdgeSegment;
            if (seg[0] != null && seg[1] != null) {
                Point2D.Double p1 = new Point2D.Double(seg[0].x, seg[0].y);
                Point2D.Double p2 = new Point2D.Double(seg[1].x, seg[1].y);
                Line2D.Double line = new Line2D.Double(p1, p2);
                return line.getBounds();
            }
        }

        // Vertices add their full bounds and edges only their control points. Example: a vertex at
        // (10,20,30,40) and a control point (5,100) give min (5,20) and max (40,100), so
        // Rectangle(5,20,35,80).
        for (MTCompleteVertex vertex : vertices) {
            int vx = vertex.getBounds().x;
            int vy = vertex.getBounds().y;
            int vw = vertex.getBounds().width;
            int vh = vertex.getBounds().height;

            if (vx + vw > maxX) {
                maxX = vx + vw;
            }
            if (vx < minX) {
                minX = vx;
            }
            if (vy + vh > maxY) {
                maxY = vy + vh;
            }
            if (vy < minY) {
                minY = vy;
            }
        }

        // Edges without control points are dropped from the selection
        for (Iterator<MTCompleteEdge> it = edges.iterator(); it.hasNext();) {
            MTCompleteEdge edge = it.next();
            // The removal goes straight to the live set and fires no event, so later snapshots
            // lack such edges too.
            if (edge.getPath().getControlPoints().isEmpty())
                it.remove();
            else
                for (Point p : edge.getPath().getControlPoints()) {
                    if (p.x > maxX)
                        maxX = p.x;
                    if (p.x < minX)
                        minX = p.x;
                    if (p.y > maxY)
                        maxY = p.y;
                    if (p.y < minY)
                        minY = p.y;
                }
        }
        return new Rectangle(minX, minY, maxX - minX, maxY - minY);
    }

    @Override
    public Rectangle getSelectionRect() {
        // Returns a copy so callers cannot change the stored rectangle.
        if (selectionRect != null)
            return new Rectangle(selectionRect);
        else
            return null;
    }

    @Override
    public void setSelectionRect(Rectangle rect) {
        // Stores a copy and fires every time, even when the rectangle is unchanged or null.
        if (rect == null)
            selectionRect = null;
        else
            selectionRect = new Rectangle(rect);
        fireSelectionChanged();
    }

    @Override
    public Selection getCurrentSelection() {
        // The current and future selections share the vertices, edges, label flag and lead, and
        // differ only in which control point and segment pair they carry.
        return new DefaultSelection(this, model.getModelData(), labelSelection,
                getLeadSelection(), vertices, edges, edgeControlPoint,
                edgeSegment);
    }

    @Override
    public Selection getFutureSelection() {
        return new DefaultSelection(this, model.getModelData(), labelSelection,
                getLeadSelection(), vertices, edges, futureEdgeControlPoint,
                futureEdgeSegment);
    }

    public void setLeadSelection(MTCompleteVertex leadSelection) {
        // Adding an unselected lead fires once through addToSelection, and changing the lead fires
        // again, so callers may get two events.
        if (!vertices.contains(leadSelection) && leadSelection != null)
            addToSelection(leadSelection);
        // Compares by reference, so passing the same vertex again fires nothing.
        if (this.leadSelection != leadSelection) {
            this.leadSelection = leadSelection;
            fireSelectionChanged();
        }
    }

    /**
     * Builds a standalone snapshot of just this vertex without touching the model's sets or
     * firing; its refresh calls still reach this model.
     */
    public Selection createSingleVertexSelection(MTCompleteVertex vertex) {
        return new DefaultSelection(this, model.getModelData(), false, vertex,
                Arrays.asList(vertex), new ArrayList<MTCompleteEdge>(), null,
                null);
    }

    private MTCompleteVertex getLeadSelection() {
        // An empty vertex set yields null even when a lead vertex is stored.
        if (vertices.isEmpty()) {
            return null;
        }
        // A stored lead wins; otherwise a non-frozen vertex is picked, or the first one inserted
        // when all are frozen.
        if (leadSelection != null) {
            return leadSelection;
        } else {
            // Prefer a vertex that is not frozen
            return vertices.stream().filter(v -> !v.isFrozen()).findAny()
                    .orElse(vertices.iterator().next());
        }
    }

    private void fireSelectionChanged() {
        // One event object is shared by all listeners, and getListeners hands back an array copy,
        // so a listener may add or remove listeners during dispatch.
        SelectionEvent evt = new SelectionEvent(this);
        for (SelectionListener l : listeners
                .getListeners(SelectionListener.class))
            l.selectionChanged(evt);
    }

}
