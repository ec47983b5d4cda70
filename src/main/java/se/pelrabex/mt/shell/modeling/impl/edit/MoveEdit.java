package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;
import se.pelrabex.mt.shell.modeling.impl.snap.Snap;
import se.pelrabex.mt.shell.modeling.impl.snap.SnapSupport;

/**
 * Move edit for multiple vertices and multi-language labels of vertices and edges.
 * The edit snaps vertices and labels to nearby objects when moving and it can also
 * move edges alongside vertices if the edges are attached to both vertices.
 */
public class MoveEdit extends ModelingEdit {
    
    /** 
     * The threshold distance for a move.
     */
    public static final double MOVE_THRESHOLD = 10.0;
    
    /** If edge labels should be snapped to edges */
    private boolean snapLabels;
    
    /** The current grid */
    private Grid grid;
    
    /** The current snap */
    private Snap snap;

    /** If the edit has been aligned to the grid */
    private boolean gridAlign = false;

    /** If the move has started */
    private boolean moveStarted = false;
    
    /** All edges that are selected (including for multi labels) */
    private Collection<MTCompleteEdge> selectedEdges;
    
    /** The selected edges and all visible edges that connect to selected vertices */
    private Collection<MTCompleteEdge> edges;
    
    /** All edge segments in the model that are not moved (for snapping) */
    private List<Point[]> otherSegments;

    /** The selected vertices */
    private Collection<MTCompleteVertex> vertices;

    /** The bounds before the move */
    private Map<String, BoundsEntry> oldBounds;

    /** The bounds after the move */
    private Map<String, BoundsEntry> newBounds;
    
    /** The control points of edges before dragging */
    private Map<String, List<Point>> oldControlPoints;
    
    /** The control points of edges after dragging */
    private Map<String, List<Point>> newControlPoints;
    
    /** The offset of the previous move */
    private Point previousOffset = new Point(0, 0);
    
    /** The bounds of the vertices in the previous move */
    private Map<MTCompleteVertex, Rectangle> previousBounds = new HashMap<>();
    
    ////////////////////////////////////////////////////////////////////
    /**
     * Constructs a new edit that will move the selection when {@link #move(Point, boolean)} is called
     * and supports undo/redo of the change
     * @param model the model
     * @param selection the selection
     * @param grid the current grid
     * @param snap the current snap
     * @param snapLabels if label should snap to edges
     * @param errorHandler handler for occurring errors
     */
    public MoveEdit(DefaultModelingModel model, Selection selection, Grid grid, Snap snap, 
            boolean snapLabels, MTRemoteChangeHandler errorHandler) {
        super(model, selection, errorHandler);
        this.grid = grid;
        this.snapLabels = snapLabels;
        this.snap = snap;
        this.oldBounds = new HashMap<>();
        this.newBounds = new HashMap<>();
        
        this.oldControlPoints = new HashMap<>();
        this.newControlPoints = new HashMap<>();

        // The sets are copied, so later changes to the live selection do not change which vertices
        // and edges this edit stores, restores and saves.
        this.vertices = new HashSet<>(getSelection().getVertices());
        selectedEdges = new HashSet<>(getSelection().getEdges());
        this.edges = new HashSet<>(getSelection().getEdges());
        this.otherSegments = new ArrayList<>();
        
        // Every visible edge with at least one endpoint among the selected vertices joins the
        // edit, even when the edge itself is not selected. Hidden edges are left out.
        for (MTCompleteEdge edge : model.getModelData().getEdges()) {
            if ((this.vertices.contains(edge.getFrom()) || this.vertices.contains(edge.getTo())) &&
                edge.isVisible()) {
                //collect all edges that have at least one vertex in the selection
                this.edges.add(edge);
            }
        }
        
        // Snap segments are gathered only when a lone edge is moved and no selected vertex added
        // further edges. Otherwise otherSegments stays empty.
        if (getSelection().isSingleEdgeSelection() && edges.size() == 1) {
            //store all visible edges but the one currently moved for snapping
            MTCompleteEdge edge = edges.stream().findFirst().get();
            model.getVisibleEdges().stream().filter(e -> !edge.equals(e)).
                    forEachOrdered(e -> {
                        Iterator<Point> it = e.getPath().getControlPoints().iterator();
                        // Each visible edge path must have at least one control point. An empty
                        // path makes next() throw NoSuchElementException.
                        Point prev = it.next();
                        while (it.hasNext()) {
                            Point current = it.next();
                            // Consecutive control points form the segments, so n points give n - 1
                            // segments. For example, 3 points give 2 segments.
                            otherSegments.add(new Point[] {prev, current});
                            prev = current;
                        }
                    });
        }

        // This snapshot is the base for every later move. Each move adds the total offset to these
        // values rather than to the current positions.
        storeValues(oldBounds, oldControlPoints);
    }

    /**
     * Aligns the selected objects in the selection to the grid
     */
    public void alignToGrid() {
        // With gridAlign set, updateEdgesAfterVertexMoved also updates edges whose two endpoints
        // are both selected.
        gridAlign = true;
        
        // The current bounds must be captured before the vertices are snapped.
        updatePreviousBounds();
        //move all vertices to the grid
        for (MTCompleteVertex vertex : vertices) {
            vertex.setBounds(lockToGrid(vertex.getBounds()));
        }
        
        // The offset passed is zero, so the relative offset used for the endpoints is the negated
        // previousOffset.
        updateEdgesAfterVertexMoved(getSelection(), previousBounds, new Point(0, 0));
    }

    /**
     * @return the snap support
     */
    public Optional<SnapSupport> getSnap() {
        if (snap != null) {
            return snap.getSnapSupport();
        }
        
        return Optional.empty();
    }

    /**
     * Finishes the current move and clears remaining snap information from the snap
     */
    public void finishMove() {
        if (snap != null) {
            snap.clear();
        }
    }

    /**
     * @return if the move has already started
     */
    public boolean isMoveStarted() {
        return moveStarted;
    }

    /**
     * Marks the move as started
     */
    public void setMoveStarted(boolean moveStarted) {
        this.moveStarted = moveStarted;
    }
    
    /**
     * Moves the selection with the given amount.
     * If {@code align} is {@code true} and the offset is horizontal,
     * the y coordinate of the resulting offset is {@code 0}, 
     * and the other way around.
     * @param offset the offset
     * @param align if the offset is locked to being vertical or horizontal
     */
    public void move(Point offset, boolean align) {
        // The unadjusted offset is kept because moving a single control point uses the raw drag
        // offset, not the grid-adjusted one.
        Point virginOffset = (Point) offset.clone();
        offset = updateOffsetForGrid(offset);
        
        if (getSelection().isLabelSelection()) {
            //move individual labels(s) of the edge(s)
            
            //move labels of edges
            for (MTCompleteEdge e : selectedEdges) {
                // Only the label in the current language moves, and it is placed relative to its
                // bounds before the move.
                Rectangle newRect = new Rectangle(oldBounds.get(e.getUUID()).
                        labelBounds.get(getCurrentLanguage()));
                newRect.x += offset.x;
                newRect.y += offset.y;
                e.setLabelBounds(newRect);
                
                if (snapLabels) {
                    e.getPath().snapLabelBoundsToPath(newRect);
                }
            }
            
            alignOffset(align, offset);
            
            //move labels of vertices
            for (MTCompleteVertex v : vertices) {
                // The snap is cleared for each vertex, so one label's snap result does not carry
                // over to the next.
                snap.clear();
                Rectangle newRect = new Rectangle(oldBounds.get(v.getUUID()).
                        labelBounds.get(getCurrentLanguage()));
                newRect.x += offset.x;
                newRect.y += offset.y;
                
                snap.snapLabel(newRect, v.getBounds());
                v.setLabelBounds(newRect);
            }
        } else {
            //move the entire selection
            
            alignOffset(align, offset);
            
            //snap to other vertices
            updatePreviousBounds();
            MTCompleteVertex leadSelection = getSelection().getLeadSelection();
            if (leadSelection != null) {
                BoundsEntry be = oldBounds.get(leadSelection.getUUID());
                Rectangle bounds;
                // A lead vertex with no stored entry falls back to its current bounds.
                if (be != null) {
                    bounds = new Rectangle(oldBounds.get(leadSelection.getUUID()).bounds);
                } else {
                    bounds = leadSelection.getBounds();
                }
                bounds.x += offset.x;
                bounds.y += offset.y;
                
                snap.reset(bounds);
                
                List<MTCompleteVertex> relations = new ArrayList<>();
                
                // Neighbours reached through in and out edges are passed to the snap as related
                // vertices. Self-loops are skipped, and a neighbour may be listed more than once.
                leadSelection.getOutEdges().stream().filter(e -> e.getTo() != leadSelection).map(e -> e.getTo()).
                        forEach(relations::add);
                leadSelection.getInEdges().stream().filter(e -> e.getFrom() != leadSelection).map(e -> e.getFrom()).
                    forEach(relations::add);
                
                for (MTCompleteVertex otherVertex : getModel().getModelData().getVertices()) {
                    // Other selected vertices are not inspected, because they move together with
                    // the lead.
                    if (otherVertex.getID() != leadSelection.getID() && 
                            !getSelection().getVertices().contains(otherVertex)) {
                        snap.inspectVertex(otherVertex, relations.contains(otherVertex));
                    }
                }
                
                // With no snap support the snap adds nothing, and the offset stays as it is.
                Point snapOffset = snap.getSnapSupport().
                        map(support -> support.getSnapOffset()).orElse(new Point());
                
                offset.x += snapOffset.x;
                offset.y += snapOffset.y;
            }
            
            //move vertices
            Map<MTCompleteVertex, Rectangle> tmpBounds = new HashMap<>();
            for (MTCompleteVertex v : vertices) {
                Rectangle newRect = new Rectangle(oldBounds.get(v.getUUID()).bounds);
                newRect.x += offset.x;
                newRect.y += offset.y;
                
                tmpBounds.put(v, newRect);
            }
            
            //test if within canvas maximum
            for (Rectangle rect : tmpBounds.values()) {
                // For example, with a maximum width of 1000, a rectangle at x 950 with width 80
                // reaches 1030 and rejects the whole move.
                if (rect.x < 0 || rect.y < 0 || 
                        rect.x + rect.width > getModel().getMaximumModelSize().width ||
                        rect.y + rect.height > getModel().getMaximumModelSize().height) {
                    // A rejected move leaves the vertices at their last accepted position and
                    // keeps previousOffset unchanged.
                    return;
                }
            }

            //set vertex bounds
            for (Map.Entry<MTCompleteVertex, Rectangle> entry : tmpBounds.entrySet()) {
                entry.getKey().setBounds(entry.getValue());
            }
            
            //move labels of edges
            for (MTCompleteEdge e : edges) {
                // An edge with both endpoints selected is translated as a whole: its labels in
                // every language and all of its control points.
                if (shouldMove(e)) {
                    BoundsEntry be = oldBounds.get(e.getUUID());
                    for (Map.Entry<MTLanguage, Rectangle> entry : be.labelBounds.entrySet()) {
                        Rectangle newRect = new Rectangle(entry.getValue());
                        newRect.x += offset.x;
                        newRect.y += offset.y;
                        
                        e.setLabelBounds(entry.getKey(), newRect);
                    }

                    //move control points with the edge if the path is not changed
                    List<Point> controlPoints = new ArrayList<>();
                    for (Point p : oldControlPoints.get(e.getUUID())) {
                        // New Point objects are made so that the stored snapshot in
                        // oldControlPoints is never shifted.
                        Point p2 = new Point(p);
                        p2.x += offset.x;
                        p2.y += offset.y;
                        controlPoints.add(p2);
                    }
                    
                    e.getPath().setControlPoints(controlPoints);
                } else if (getSelection().isSingleEdgeSelection()) {
                    Selection selection = getSelection();
                    if (selection.isEdgeControlPointSelection()) {
                        //move a single control point when an edge is selected
                        Point cp = selection.getEdgeControlPoint();
                        List<Point> controlPoints = oldControlPoints.get(e.getUUID());
                        // The control point follows the raw drag offset, while a moved segment
                        // below uses the adjusted offset.
                        e.getPath().moveControlPoint(controlPoints, 
                                cp, virginOffset, otherSegments);
                        
                        newControlPoints.put(e.getUUID(), 
                                e.getPath().getControlPoints());
                    } else if (selection.isEdgeSegmentSelection()) {
                        //move a segment when an edge is selected
                        Point[] segment = selection.getEdgeSegment();
                        Point[] movedSegment = new Point[2];
                        List<Point> controlPoints = oldControlPoints.get(e.getUUID());
                        e.getPath().moveSegment(controlPoints, 
                                segment, movedSegment, offset, otherSegments);
                        
                        // The selection is updated to the moved segment so that it keeps pointing
                        // at the segment that now exists.
                        selection.refreshEdgeSegment(movedSegment);
                        newControlPoints.put(e.getUUID(), 
                                e.getPath().getControlPoints());
                    }
                }
            }
            
            updateEdgesAfterVertexMoved(getSelection(), previousBounds, offset);
        }
        
        // The next call uses this to compute how far endpoints must shift relative to this move.
        previousOffset = offset;
    }

    /**
     * Updates the given offset so that it is either horizontal or vertical based on 
     * its amplitude
     * @param align if the offset is used for aligning
     * @param offset the offset to update
     */
    private void alignOffset(boolean align, Point offset) {
        if (align) {
            // When both components are equal, x is cleared. For example, (5, -3) becomes (5, 0)
            // and (4, 4) becomes (0, 4).
            if (Math.abs(offset.x) > Math.abs(offset.y)) {
                offset.y = 0;
            } else {
                offset.x = 0;
            }
        }
    }

    /**
     *  Directly after the edit apply, all the changes are undone
     */
    public void resetOldValues() {
        finishMove();
        // The stored snapshot is written back into the model, but nothing is queued for saving.
        updateValues(oldBounds, oldControlPoints);
    }
    
    /**
     * Saves the current move
     */
    @Override
    public void save() {
        // The final state is captured here, once. Redo restores exactly this state.
        storeValues(newBounds, newControlPoints);
        
        saveImpl();
    }

    /**
     * Undo. Restores all values and saves the edit to data store
     */
    @Override
    public void undo() throws CannotUndoException {
        // The superclass check runs before any values are restored.
        super.undo();
        updateValues(oldBounds, oldControlPoints);
        saveImpl();
        
        fireChange();
    }

    /**
     * Redo. Restores all values and saves the edit to data store
     */
    @Override
    public void redo() throws CannotRedoException {
        updateValues(newBounds, newControlPoints);
        super.redo();
        saveImpl();
        
        fireChange();
    }
    
    /**
     * Gets the bounds moved to the grid.
     * If the grid is off, it is temporarily enabled
     * @param bounds the bounds to lock to grid
     * @return the bounds moved to the grid
     */
    private Rectangle lockToGrid(Rectangle bounds) {
        // This uses the shared Grid instance, not the grid field. When that grid is off, it is
        // switched on only for the lock and then restored.
        boolean gridOn = Grid.instance().isOn();
        if (!gridOn) {
            Grid.instance().enable();
        }
        
        Rectangle lockedBounds = Grid.instance().lockCenterToGrid(bounds);
        
        if (!gridOn) {
            Grid.instance().disable();
        }
                
        return lockedBounds;
    }
    
    /**
     * Updates the endpoints of edges attached to moved vertices.
     * Edges with both vertices in the selection are only updated when aligning to the grid.
     * @param selection the selection
     * @param previousBounds the bounds of the vertices in the previous move
     * @param offset the current offset
     */
    private void updateEdgesAfterVertexMoved(Selection selection, 
            Map<MTCompleteVertex, Rectangle> previousBounds, Point offset) {
        Collection<MTCompleteEdge> affectedEdges = new HashSet<>();

        // All model edges are scanned, not only the ones collected in the constructor.
        for (MTCompleteEdge edge : selection.getModel().getEdges()) {
            int verticesInSelection = 0;
            if (selection.getVertices().contains(edge.getFrom())) {
                verticesInSelection++;
            }
            if (selection.getVertices().contains(edge.getTo())) {
                verticesInSelection++;
            }
            
            // Edges with one selected endpoint are always updated. Edges with both endpoints
            // selected are updated only during grid alignment, since move translates them already.
            if (verticesInSelection > 0 && (gridAlign || !shouldMove(edge))) {
                affectedEdges.add(edge);
            }
        }
        
        
        for (MTCompleteEdge edge : affectedEdges) {
            List<Point> controlPoints = oldControlPoints.get(edge.getUUID());
            Shape oldFrom = null;
            Shape oldTo = null;
            BoundsEntry entry = oldBounds.get(edge.getFrom().getUUID());
            // An endpoint vertex that is not part of the edit has no stored entry, and its old
            // outline is passed as null.
            if (entry != null) {
                Drawable drawable = edge.getFrom().getDrawable();
                oldFrom = drawable.getOutline(entry.bounds);
            }
            entry = oldBounds.get(edge.getTo().getUUID());
            if (entry != null) {
                Drawable drawable = edge.getTo().getDrawable();
                oldTo = drawable.getOutline(entry.bounds);
            }
            
            // For example, a previous offset of (10, 0) and a current offset of (15, 5) give a
            // relative offset of (5, 5).
            Point relativeOffset = new Point(offset.x - previousOffset.x, 
                offset.y - previousOffset.y);
            
            edge.getPath().updateEndpoints(controlPoints, oldFrom, oldTo, 
                relativeOffset);
            newControlPoints.put(edge.getUUID(), edge.getPath().getControlPoints());
        }
    }

    /**
     * Updates the previous bounds to the current ones
     */
    private void updatePreviousBounds() {
        for (MTCompleteVertex vertex : vertices) {
            previousBounds.put(vertex, vertex.getBounds());
        }
    }
    
    /**
     * Aligns the offset towards the grid based on the lead selection
     * @param offset the offset
     * @return the aligned offset
     */
    private Point updateOffsetForGrid(Point2D offset) {
        String uuid = null;
        if (!getSelection().isLabelSelection()) {
            MTCompleteVertex lead = getSelection().getLeadSelection();
            // Grid adjustment applies only to a vertex move whose lead is not frozen and only
            // while this edit's grid is on.
            if (lead != null && grid.isOn() && !lead.isFrozen()) {
                uuid = lead.getUUID();
            }
        }
        
        // Casting to int truncates toward zero, so 3.7 becomes 3 and -3.7 becomes -3.
        Point result = new Point((int) offset.getX(), (int) offset.getY());
        if (uuid != null) {
            Rectangle old = oldBounds.get(uuid).bounds;
            Rectangle newRect = new Rectangle(old);
            newRect.x += (int) offset.getX();
            newRect.y += (int) offset.getY();
            
            newRect = grid.lockToGrid(newRect);
            // The offset is changed so the lead lands on the grid. For example, old x 23 plus
            // offset 10 gives 33, which the grid moves to 30, so result.x is 7.
            result.x = newRect.x - old.x;
            result.y = newRect.y - old.y;
        }
        
        return result;
    }

    /**
     * Stores all values between the model and the given structures
     * @param boundsMap the structure containing bounds and labels
     * @param pointMap the structure containing edge control points
     */
    private void storeValues(Map<String, BoundsEntry> boundsMap, 
            Map<String, List<Point>> pointMap) {
        for (MTCompleteVertex v : vertices) {
            Map<MTLanguage, Rectangle> labelBounds = new HashMap<>();
            for (MTLanguage lang : getLanguages()) {
                labelBounds.put(lang, v.getLabelBounds(lang));
            }
            
            // Vertex entries keep size flags and ratio as well as bounds, so restoring can undo
            // any change to them.
            boundsMap.put(v.getUUID(), new BoundsEntry(
                v.getBounds(), labelBounds, v.isCenterLabel(),
                v.isLockedProportions(), v.getSizeRatio()));
        }

        for (MTCompleteEdge e : edges) {
            Map<MTLanguage, Rectangle> labelBounds = new HashMap<>();
            for (MTLanguage lang : getLanguages()) {
                labelBounds.put(lang, e.getLabelBounds(lang));
            }

            // Edge entries carry only label bounds. Their bounds field is null and their ratio is
            // 1.0.
            boundsMap.put(e.getUUID(), new BoundsEntry(labelBounds));
            
            List<Point> points = new ArrayList<>();
            for (Point p : e.getPath().getControlPoints()) {
                // Each point is copied, so later changes to the path do not change the stored
                // values.
                points.add(new Point(p));
            }
            
            pointMap.put(e.getUUID(), points);
        }
    }

    /**
     * Restores all values between the given structures and the model
     * @param boundsMap the structure containing bounds and labels
     * @param pointsMap the structure containing edge control points
     */
    private void updateValues(Map<String, BoundsEntry> boundsMap, 
            Map<String, List<Point>> pointsMap) {
        //update vertices
        for (MTCompleteVertex v : vertices) {
            BoundsEntry bounds = boundsMap.get(v.getUUID());
            
            // Label bounds are written even when they are null. For edges below, null labels are
            // skipped.
            v.setBounds(bounds.bounds, false);
            
            v.setCenterLabel(bounds.centerLabel);
            v.setLockedProportions(bounds.constrainProportions);
            v.setSizeRatio(bounds.sizeRatio);
            
            for (Map.Entry<MTLanguage, Rectangle> entry : bounds.labelBounds.entrySet()) {
                v.setLabelBounds(entry.getKey(), entry.getValue());
            }
        }

        //update edges
        for (MTCompleteEdge e : edges) {
            BoundsEntry bounds = boundsMap.get(e.getUUID());

            for (Map.Entry<MTLanguage, Rectangle> entry : bounds.labelBounds.entrySet()) {
                Rectangle labelBounds = entry.getValue();
                if (labelBounds != null) {
                    e.setLabelBounds(entry.getKey(), labelBounds);
                }
            }
            
            e.getPath().setControlPoints(pointsMap.get(e.getUUID()));
        }
    }

    /**
     * Saves values between the model and the data store
     */
    private void saveImpl() {
        for (MTCompleteVertex vertex : vertices) {
            // Every vertex and edge in the edit's scope is queued, whether or not it actually
            // changed.
            vertex.queueSave(getExceptionHandler());
        }

        for (MTCompleteEdge edge : edges) {
            edge.queueSave(getExceptionHandler());
        }
    }
    
    /**
     * True if the given edge should be moved
     */
    private boolean shouldMove(MTCompleteEdge edge) {
        // This checks the live selection, not the vertex set copied at construction.
        return getSelection().getVertices().contains(edge.getFrom()) && 
                getSelection().getVertices().contains(edge.getTo());
    }

    /**
     * Structure for holding values of vertices and edges
     */
    private class BoundsEntry {
        public Rectangle bounds;
        public Map<MTLanguage, Rectangle> labelBounds;
        public boolean centerLabel;
        public boolean constrainProportions;
        public float sizeRatio;

        public BoundsEntry(Rectangle bounds, Map<MTLanguage, Rectangle> labelBounds, 
                boolean centerLabel, boolean constrainProportions, float sizeRatio) {
            this.bounds = bounds;
            this.labelBounds = labelBounds;
            this.centerLabel = centerLabel;
            this.constrainProportions = constrainProportions;
            this.sizeRatio = sizeRatio;
        }
        
        public BoundsEntry(Map<MTLanguage, Rectangle> labelBounds) {
            this(null, labelBounds, false, false, 1.0f);
        }
    }
}
