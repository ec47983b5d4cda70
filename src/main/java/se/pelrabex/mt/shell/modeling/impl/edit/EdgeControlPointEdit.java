/*
 * Records and reverses changes to edge routing: the edge router, the control points and the label
 * bounds per language. The constructor snapshots each edge's current state. One of the operations
 * then changes the edges and snapshots the result. Undo and redo write the matching snapshot back
 * and queue the edges for saving. The keys of the first snapshot map are the set of edges the edit
 * works on.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

public class EdgeControlPointEdit extends ModelingEdit {

    /**
     * Snapshot taken at construction; its key set is the edge set that every operation and save
     * iterate.
     */
    private Map< MTCompleteEdge, EdgeEntry > oldEntries;

    /**
     * Snapshot after the last operation; it is empty if no operation ran, and redo then changes
     * nothing.
     */
    private Map< MTCompleteEdge, EdgeEntry > newEntries;

    public EdgeControlPointEdit( DefaultModelingModel model,
            MTCompleteEdge edge, MTRemoteChangeHandler errorHandler ) {
        // Wraps a single edge in a one-element list.
        this( model, Arrays.asList( edge ), errorHandler );
    }

    public EdgeControlPointEdit( DefaultModelingModel model,
            Collection< MTCompleteEdge > edges,
            MTRemoteChangeHandler errorHandler ) {
        super( model, null, errorHandler );

        oldEntries = new HashMap<>();
        newEntries = new HashMap<>();

        storeValues( edges, oldEntries );
    }

    public void alignEdges( boolean avoidObstacles ) {
        // Lets the model data realign the edges, optionally around obstacles, then snapshots the
        // result.
        getModel().getModelData().alignEdges(
                oldEntries.keySet(), avoidObstacles );
        storeValues( oldEntries.keySet(), newEntries );
    }

    public void clearControlPoints() {
        for ( MTCompleteEdge edge : oldEntries.keySet() ) {
            edge.getPath().clearControlPoints();
        }

        storeValues( oldEntries.keySet(), newEntries );
    }

    public void addControlPoint( Point[] segment, Point addPoint ) {
        for ( MTCompleteEdge edge : oldEntries.keySet() ) {
            // The same point is added to the path of every edge in the edit.
            edge.getPath().addControlPoint( addPoint );
        }

        storeValues( oldEntries.keySet(), newEntries );
    }

    public void setEdgeRouter( EdgeRouter router ) {
        for ( MTCompleteEdge edge : oldEntries.keySet() ) {
            edge.setEdgeRouter( router );
        }

        storeValues( oldEntries.keySet(), newEntries );
    }

    @Override
    public void save() {
        for ( MTCompleteEdge edge : oldEntries.keySet() ) {
            edge.queueSave( getExceptionHandler() );
        }
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();

        setValues( oldEntries );

        save();

        fireChange();
    }

    @Override
    public void redo() throws CannotRedoException {
        // The new state is written before super.redo, whereas undo calls super.undo first.
        setValues( newEntries );

        super.redo();

        save();

        fireChange();
    }

    private void storeValues( Collection< MTCompleteEdge > edges,
            Map< MTCompleteEdge, EdgeEntry > map ) {
        for ( MTCompleteEdge edge : edges ) {
            // Storing again for an edge replaces its entry, so newEntries always holds the state
            // after the most recent operation.
            map.put( edge, new EdgeEntry( edge, getLanguages() ) );
        }
    }

    /**
     * Restores the router, then the control points, then the label bounds of each edge.
     */
    private void setValues( Map< MTCompleteEdge, EdgeEntry > map ) {
        for ( Map.Entry< MTCompleteEdge, EdgeEntry > e : map.entrySet() ) {
            e.getKey().setEdgeRouter( e.getValue().getEdgeRouter() );
            e.getKey().getPath().setControlPoints(
                    e.getValue().getControlPoints() );

            for ( MTLanguage language : getLanguages() ) {
                Rectangle labelBounds = e.getValue()
                        .getLabelBounds( language );

                // A language with no stored bounds, for example one added after the snapshot was
                // taken, leaves that label where it is.
                if (labelBounds != null) {
                    e.getKey().setLabelBounds( language, labelBounds );
                }
            }
        }
    }

    /**
     * Snapshot of one edge's router, control points and label bounds per language.
     */
    private static class EdgeEntry {

        private EdgeRouter edgeRouter;

        private Map< MTLanguage, Rectangle > labelBounds;

        private List< Point > controlPoints;

        public EdgeEntry( MTCompleteEdge edge, Collection< MTLanguage > languages ) {
            labelBounds = new HashMap<>();
            controlPoints = new ArrayList<>();

            edgeRouter = edge.getEdgeRouter();

            for ( MTLanguage language : languages ) {
                // Records bounds for each language passed in, even when the edge returns null.
                labelBounds.put( language, edge.getLabelBounds( language ) );
            }

            // Points go into a separate list, so the snapshot's list stays as taken even if the
            // path's own list changes later.
            controlPoints.addAll( edge.getPath().getControlPoints() );
        }

        public Rectangle getLabelBounds( MTLanguage language ) {
            return labelBounds.get( language );
        }

        public List< Point > getControlPoints() {
            return controlPoints;
        }

        public EdgeRouter getEdgeRouter() {
            return edgeRouter;
        }

    }
}
