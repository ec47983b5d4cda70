package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

/**
 * Edit for refreshing edges. The edit automatically stores the previous state
 * of the edges.
 * Calling {@link #refreshEdges()} updates the edge endpoints to the outlines
 * of the connected vertices.
 */
public class RefreshEdgeEdit extends ModelingEdit {
    /** The previous state of the edges */
    private Map<MTCompleteEdge, EdgeEntry> oldEntries = new HashMap<>();

    /** The new state of the edges */
    private Map<MTCompleteEdge, EdgeEntry> newEntries = new HashMap<>();
    
    ////////////////////////////////////////////////////////////////////////
    
    /**
     * Constructs a new edit
     * @param model the model
     * @param edges the edges to refresh
     * @param errorHandler handler for errors
     */
    public RefreshEdgeEdit(DefaultModelingModel model, 
            Collection<MTCompleteEdge> edges, MTRemoteChangeHandler errorHandler) {
        super(model, null, errorHandler);
        
        // The state before the refresh is captured here, so it must be created before refreshEdges
        // is called.
        storeValues(edges, oldEntries);
    }

    /**
     * Refreshes the edges
     */
    public void refreshEdges() {
        // The keys of oldEntries define the edit's scope, so an edge given twice is refreshed
        // once.
        for (MTCompleteEdge edge : oldEntries.keySet()) {
            MTCompleteVertex fromVertex = edge.getFrom();
            MTCompleteVertex toVertex = edge.getTo();
            // The outlines come from the vertices' current bounds, so the vertices must already be
            // in their final place.
            Shape fromShape = fromVertex.getDrawable().getOutline(fromVertex.getBounds());
            Shape toShape = toVertex.getDrawable().getOutline(toVertex.getBounds());
            // No offset is passed, so the endpoints follow only the outlines.
            edge.getPath().updateEndpoints(
                edge.getPath().getControlPoints(), fromShape, toShape,
                null);
        }
        
        // The state after the refresh is stored for redo.
        storeValues(oldEntries.keySet(), newEntries);
    }

    /**
     * Saves values between the model and the data store
     */
    @Override
    public void save() {
        for (MTCompleteEdge edge : oldEntries.keySet()) {
            edge.queueSave(getExceptionHandler());
        }
    }

    /**
     * Undo. Restores and saves the values of the edit.
     */
    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        setValues(oldEntries);
        save();
        
        fireChange();
    }
    
    /**
     * Redo.  Restores and saves the values of the edit.
     */
    @Override
    public void redo() throws CannotRedoException {
        setValues(newEntries);
        super.redo();
        save();
        
        fireChange();
    }

    /**
     * Stores values for the edges and puts them in the given map
     * @param edges the edges to store
     * @param map the map to put edge data into
     */
    private void storeValues(Collection<MTCompleteEdge> edges, 
            Map<MTCompleteEdge, EdgeEntry> map) {
        for (MTCompleteEdge edge : edges) {
            map.put(edge, new EdgeEntry(edge, getLanguages()));
        }
    }

    /**
     * Restores values from the given map
     * @param map the map with edge data
     */
    private void setValues(Map<MTCompleteEdge, EdgeEntry> map) {
        for (Map.Entry<MTCompleteEdge, EdgeEntry> e : map.entrySet()) {
            // The edge router is restored along with the path, which brings back the edge state
            // stored in the entry.
            e.getKey().setEdgeRouter(e.getValue().getEdgeRouter());
            e.getKey().getPath().setControlPoints(e.getValue().getControlPoints());
            for (MTLanguage language : getLanguages()) {
                Rectangle labelBounds = e.getValue().getLabelBounds(language);
                // A label without stored bounds for a language is left unchanged.
                if (labelBounds != null) {
                    e.getKey().setLabelBounds(language, labelBounds);
                }
            }
        }
    }

    /**
     * Structure for holding edge data
     */
    private static class EdgeEntry {
        /** The edge router */
        private EdgeRouter edgeRouter;

        /** The label bounds */
        private Map<MTLanguage, Rectangle> labelBounds = new HashMap<>();

        /** The control points of the edge */
        private List<Point> controlPoints = new ArrayList<>();

        ////////////////////////////////////////////////////////////////////
        
        public EdgeEntry(MTCompleteEdge edge, Collection<MTLanguage> languages) {
            edgeRouter = edge.getEdgeRouter();
            for (MTLanguage language : languages) {
                labelBounds.put(language, edge.getLabelBounds(language));
            }
            // The list is new, so later changes to the path's list do not change the stored
            // points.
            controlPoints.addAll(edge.getPath().getControlPoints());
        }

        public Rectangle getLabelBounds(MTLanguage language) {
            return labelBounds.get(language);
        }

        public List<Point> getControlPoints() {
            return controlPoints;
        }

        public EdgeRouter getEdgeRouter() {
            return edgeRouter;
        }
    }
}
