/*
 * Pastes a copy of a set of vertices, plus the edges among them, into the edited model as one
 * undoable edit. The constructor captures the source elements, the paste offset and the
 * look-and-feel rules. doCopy must then run once: it builds the copies, shifts them and fires the
 * add event. doCopy also creates the collections that save, undo and redo later walk. Undo queues
 * removal of the copies, and redo puts the same copy objects back into the model data and queues
 * them for saving again.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

public class CopySubmodelEdit extends ModelingEdit {

    /**
     * Model the copied elements came from; it is passed to the look-and-feel when paste bounds are
     * chosen, and is null when both input collections are empty.
     */
    private final MTCompleteModel sourceModel;

    private final List< MTCompleteVertex > sourceVertices;

    private final Collection< MTCompleteEdge > sourceEdges;

    private final List< ModelingLookAndFeel > lafs;

    /**
     * Created by doCopy; save, undo and redo iterate it, so doCopy must run before any of them.
     */
    private Collection< MTCompleteVertex > copiedVertices;

    private Collection< MTCompleteEdge > copiedEdges;

    /**
     * Offset added to copied vertex bounds, edge label bounds and control points.
     */
    private final Point location;

    public CopySubmodelEdit( DefaultModelingModel model,
            Collection< MTCompleteVertex > vertices,
            Collection< MTCompleteEdge > edges, Point location,
            Collection< ModelingLookAndFeel > lafs,
            MTRemoteChangeHandler errorHandler ) {
        super( model, null, errorHandler );

        // Takes the model of the first vertex; if there are no vertices, it takes the model of the
        // first edge, otherwise null. For example, no vertices and two edges gives the first
        // edge's model.
        sourceModel = vertices.isEmpty() ? edges.isEmpty() ? null : edges
                .iterator().next().getModel() : vertices.iterator().next()
                .getModel();

        // A list of its own, so it can be sorted without touching the caller's collection; the
        // edge collection is kept as given.
        sourceVertices = new ArrayList<>( vertices );
        sourceEdges = edges;

        this.location = location;
        this.lafs = new ArrayList<>( lafs );

        // Orders vertices by ascending z-order, so copies are created from back to front.
        Collections.sort( sourceVertices, new Comparator< MTCompleteVertex >() {

            @Override
            public int compare( MTCompleteVertex o1, MTCompleteVertex o2 ) {
                return Integer.compare( o1.getZOrder(), o2.getZOrder() );
            }

        } );
    }

    /**
     * Copies are made in the edit's model data, then offset, then announced with fireAdd.
     */
    public void doCopy() {
        Map< MTCompleteVertex, MTCompleteVertex > originalToCopy = new HashMap<>();
        copiedVertices = new HashSet<>();

        copiedEdges = new ArrayList<>();

        for ( MTCompleteVertex vertex : sourceVertices ) {
            // A vertex met a second time is skipped, so a duplicate in the input still gives one
            // copy.
            if (!originalToCopy.containsKey( vertex )) {
                originalToCopy.put( vertex,
                        vertex.copy( getModel().getModelData() ) );
            }
        }

        copiedVertices.addAll( originalToCopy.values() );

        for ( MTCompleteEdge edge : sourceEdges ) {
            MTCompleteVertex fromCopy = originalToCopy.get( edge.getFrom() );
            MTCompleteVertex toCopy = originalToCopy.get( edge.getTo() );

            // An edge is copied only when both its ends were copied; an edge to a vertex outside
            // the set is dropped.
            if (fromCopy != null && toCopy != null) {
                MTCompleteEdge newEdge = edge.copy( getModel().getModelData(),
                        fromCopy, toCopy );
                copiedEdges.add( newEdge );
            }
        }

        // Positions are adjusted before fireAdd, so the add event carries elements that are
        // already placed.
        reposition();

        fireAdd( copiedVertices, copiedEdges );
    }

    @Override
    public void save() {
        for ( MTCompleteVertex vertex : copiedVertices ) {
            vertex.queueSave( getExceptionHandler() );
        }

        for ( MTCompleteEdge edge : copiedEdges ) {
            edge.queueSave( getExceptionHandler() );
        }
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();

        // Edges are queued for removal before the vertices they connect.
        for ( MTCompleteEdge edge : copiedEdges ) {
            edge.queueRemove( getExceptionHandler() );
        }
        for ( MTCompleteVertex vertex : copiedVertices ) {
            vertex.queueRemove( getExceptionHandler() );
        }

        fireChange();
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();

        // Reinserts the same copy objects made by doCopy instead of copying again, so redo
        // restores the identical elements.
        for ( MTCompleteVertex v : copiedVertices ) {
            getModel().getModelData().insertVertex( v );
        }
        for ( MTCompleteEdge edge : copiedEdges ) {
            getModel().getModelData().insertEdge( edge );
        }

        save();

        fireChange();
    }

    /**
     * Shifts every copy by location; for example, bounds at (10, 20) with location (100, 50)
     * become (110, 70).
     */
    private void reposition() {
        for ( MTCompleteVertex v : copiedVertices ) {
            Rectangle r = v.getBounds();

            r.x += location.x;
            r.y += location.y;

            v.setBounds( r );
        }

        // With no copied edges, each vertex may instead take bounds from the highest-priority
        // look-and-feel for its model type, replacing the offset bounds; when none gives bounds,
        // the offset bounds stay.
        if (copiedEdges.isEmpty()) {
            for ( MTCompleteVertex v : copiedVertices ) {
                ModelingLookAndFeel.findPrio( lafs, v.getModel().getType(),
                        laf -> laf.getPasteBounds( sourceModel, v ) ).ifPresent(
                                bounds -> v.setBounds( bounds ) );
            }
        } else {
            // Otherwise every edge gets the same offset on its label bounds in each language and
            // on each control point, so paths keep their shape relative to the moved vertices.
            for ( MTCompleteEdge edge : copiedEdges ) {
                for ( MTLanguage lang : getLanguages() ) {
                    Rectangle labelBounds = edge.getLabelBounds( lang );
                    labelBounds.x += location.x;
                    labelBounds.y += location.y;

                    edge.setLabelBounds( lang, labelBounds );
                }

                List< Point > newControlPoints = new ArrayList<>();
                for ( Point p : edge.getPath().getControlPoints() ) {
                    newControlPoints
                            .add( new Point( p.x + location.x, p.y
                                    + location.y ) );
                }

                edge.getPath().setControlPoints( newControlPoints );
            }
        }
    }

    private void resize() {
    }

}
