/*
 * Holds one point-in-time view of a selection, built by DefaultSelectionModel. The vertex and edge
 * collections are copied when it is built, so later changes to the model's sets do not alter them,
 * while the control point and segment are stored as given. Empty, single and multiple states are
 * worked out from the two collection sizes. The isValueAdjusting and refresh calls are passed back
 * to the owning model, so they read or change live model state rather than this snapshot.
 */
package se.pelrabex.mt.shell.modeling.selection.impl;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.ui.modeling.Selection;

/**
 * Definition of a selection
 * 
 */
public final class DefaultSelection implements Selection {

    private boolean labelSelection;

    private MTCompleteModel model;

    private MTCompleteVertex leadSelection;

    private Collection<MTCompleteVertex> vertices;

    private Collection<MTCompleteEdge> edges;

    private Point edgeControlPoint = null;

    private Point[] edgeSegment = null;

    /**
     * Back reference used only to forward adjusting and refresh calls; it may be null, which the
     * refresh methods handle by logging.
     */
    private final DefaultSelectionModel selectionModel;

    public DefaultSelection(DefaultSelectionModel selectionModel,
            MTCompleteModel model, boolean labelSelection,
            MTCompleteVertex leadSelection,
            Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges, Point controlPoint,
            Point[] segment) {
        this.selectionModel = selectionModel;
        this.model = model;
        this.labelSelection = labelSelection;
        this.leadSelection = leadSelection;
        // Copying detaches the snapshot from the model's live sets, which getSelectionBounds can
        // prune later; the getters wrap these copies read-only.
        this.vertices = new ArrayList<>(vertices);
        this.edges = new ArrayList<>(edges);
        // The point and the segment array are kept by reference, not copied, so changes made to
        // those objects elsewhere show through here.
        this.edgeControlPoint = controlPoint;
        this.edgeSegment = segment;
    }

    /**
     * Reads the model's flag at call time, so it reports the model's mutation state now, not when
     * this snapshot was built.
     */
    public boolean isValueAdjusting() {
        return selectionModel.isValueAdjusting();
    }

    public Collection<MTCompleteEdge> getEdges() {
        return Collections.unmodifiableCollection(edges);
    }

    public MTCompleteVertex getLeadSelection() {
        return leadSelection;
    }

    public MTCompleteModel getModel() {
        return model;
    }

    public Collection<MTCompleteVertex> getVertices() {
        return Collections.unmodifiableCollection(vertices);
    }

    public boolean isLabelSelection() {
        return labelSelection;
    }

    public boolean isEmpty() {
        return vertices.isEmpty() && edges.isEmpty();
    }

    /**
     * Vertices and edges are counted together, so one vertex plus one edge is multiple and is
     * neither a single-vertex nor a single-edge selection.
     */
    public boolean isMultipleSelection() {
        return (vertices.size() + edges.size()) > 1;
    }

    public boolean isSingleEdgeSelection() {
        return vertices.isEmpty() && edges.size() == 1;
    }

    public boolean isSingleVertexSelection() {
        return edges.isEmpty() && vertices.size() == 1;
    }

    public Point getEdgeControlPoint() {
        return edgeControlPoint;
    }

    public Point[] getEdgeSegment() {
        return edgeSegment;
    }

    /**
     * Control point and segment modes are signalled only by non-null fields; snapshots from
     * getCurrentSelection never carry both at once.
     */
    public boolean isEdgeControlPointSelection() {
        return edgeControlPoint != null;
    }

    public boolean isEdgeSegmentSelection() {
        return edgeSegment != null;
    }

    /**
     * Moves the model's future control point rather than this snapshot's; with no model only a
     * warning is logged and nothing changes.
     */
    public void refreshEdgeControlPoint(Point p) {
        if (selectionModel != null)
            selectionModel.refreshControlPointSelection(p);
        else
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
                    "Could not refresh control point selection, no model");
    }

    @Override
    public void refreshEdgeSegment(Point[] segment) {
        if (selectionModel != null)
            selectionModel.refreshSegmentSelection(segment);
        else
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING,
                    "Could not refresh segment selection, no model");
    }

    public DefaultSelectionModel getSelectionModel() {
        return selectionModel;
    }

}
