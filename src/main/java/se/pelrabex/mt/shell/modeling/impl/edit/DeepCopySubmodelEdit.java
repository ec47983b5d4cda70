/*
 * Pastes vertices, plus the edges among them, as one undoable edit, where each vertex copy is
 * built on a fresh copy of its symbol. The constructor captures the source elements, the paste
 * offset and the look-and-feel rules. doCopy must run once to create the symbols and copies, shift
 * them and fire the add event, and it creates the collections that save, undo and redo iterate.
 * Symbol copies are saved at once, and every registered data provider copies their extra data.
 * Vertices and edges are only queued for saving.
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

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

public class DeepCopySubmodelEdit extends ModelingEdit {

    /**
     * Model of the first source vertex, else of the first source edge, else null; it is handed to
     * the look-and-feel when paste bounds are picked.
     */
    private final MTCompleteModel sourceModel;

    private final List< MTCompleteVertex > sourceVertices;

    private final Collection< MTCompleteEdge > sourceEdges;

    private final List< ModelingLookAndFeel > lafs;

    /**
     * Created by doCopy; save, undo and redo walk it, so doCopy has to run first.
     */
    private Collection< MTCompleteVertex > createdVertices;

    private Collection< MTCompleteEdge > createdEdges;

    private final Point location;

    public DeepCopySubmodelEdit( DefaultModelingModel model,
            Collection< MTCompleteVertex > vertices,
            Collection< MTCompleteEdge > edges, Point location,
            Collection< ModelingLookAndFeel > lafs,
            MTRemoteChangeHandler errorHandler ) {
        super( model, null, errorHandler );

        // For example, an empty vertex collection with one edge takes that edge's model; two empty
        // collections give null.
        sourceModel = vertices.isEmpty() ? edges.isEmpty() ? null : edges
                .iterator().next().getModel() : vertices.iterator().next()
                .getModel();

        // Sorted copy of the vertices; the caller's collection is left in its order.
        sourceVertices = new ArrayList<>( vertices );
        sourceEdges = edges;

        this.location = location;
        this.lafs = new ArrayList<>( lafs );

        // Ascending z-order, so symbols and vertex copies are created from back to front.
        Collections.sort( sourceVertices, new Comparator< MTCompleteVertex >() {

            @Override
            public int compare( MTCompleteVertex o1, MTCompleteVertex o2 ) {
                return Integer.compare( o1.getZOrder(), o2.getZOrder() );
            }

        } );
    }

    public void doCopy() {
        Map< MTCompleteVertex, MTCompleteVertex > originalToCopy = new HashMap<>();
        createdVertices = new HashSet<>();

        createdEdges = new ArrayList<>();

        for ( MTCompleteVertex vertex : sourceVertices ) {
            // Guards against duplicates in the input, so each distinct vertex gets one symbol copy
            // and one vertex copy.
            if (!originalToCopy.containsKey( vertex )) {
                MTCompleteSymbol symbol =
                        vertex.getSymbol().copy();
                try {
                    // The new symbol is saved directly rather than queued, so the data providers
                    // below can copy data onto a stored symbol.
                    symbol.save();

                    // Each provider looked up at this point copies its data from the original
                    // symbol to the new one.
                    for ( MTDataProvider dataProvider : getDataProviders() ) {
                        dataProvider.copySymbolData( vertex.getSymbol(), symbol );
                    }
                } catch ( MTRemoteChangeException ex ) {
                    // A failed save or data copy goes to the handler, and the vertex is still
                    // copied onto the new symbol.
                    getExceptionHandler().remoteChangeException( ex );
                }

                MTCompleteVertex copy =
                        vertex.copy( getModel().getModelData(), symbol );

                originalToCopy.put( vertex, copy );
                createdVertices.add( copy );
            }
        }

        for ( MTCompleteEdge edge : sourceEdges ) {
            // Both ends must be among the source vertices, so each has a copy in the map; edges
            // leading outside the set are not copied.
            if (sourceVertices.contains( edge.getFrom() ) && sourceVertices.contains( edge.getTo() )) {
                MTCompleteEdge copy = edge.copy( getModel().getModelData(),
                        originalToCopy.get( edge.getFrom() ), originalToCopy.get( edge.getTo() ) );

                createdEdges.add( copy );
            }
        }

        // Offsets are applied before fireAdd, so listeners receive the placed elements.
        reposition();

        fireAdd( createdVertices, createdEdges );
    }

    @Override
    public void save() {
        for ( MTCompleteVertex vertex : createdVertices ) {
            vertex.queueSave( getExceptionHandler() );
        }

        for ( MTCompleteEdge edge : createdEdges ) {
            edge.queueSave( getExceptionHandler() );
        }
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();

        // Vertices are queued for removal first, then edges.
        for ( MTCompleteVertex vertex : createdVertices ) {
            vertex.queueRemove( getExceptionHandler() );
        }

        for ( MTCompleteEdge edge : createdEdges ) {
            edge.queueRemove( getExceptionHandler() );
        }

        fireChange();
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();

        // The same vertex and edge objects from doCopy are put back; no new symbols are made on
        // redo.
        for ( MTCompleteVertex v : createdVertices ) {
            getModel().getModelData().insertVertex( v );
        }

        for ( MTCompleteEdge e : createdEdges ) {
            getModel().getModelData().insertEdge( e );
        }

        save();

        fireChange();
    }

    /**
     * Asks the extension framework for the registered providers on every call, so a provider
     * registered later is used by the next copy.
     */
    List< MTDataProvider > getDataProviders() {
        return ExtensionFramework.getServices( MTDataProvider.class );
    }

    /**
     * Adds location to each copy's bounds; for example, (5, 5) with location (20, 30) becomes (25,
     * 35).
     */
    private void reposition() {
        for ( MTCompleteVertex v : createdVertices ) {
            Rectangle r = v.getBounds();

            r.x += location.x;
            r.y += location.y;

            v.setBounds( r );
        }

        // When no edges were copied, a look-and-feel for the vertex's model type may replace the
        // shifted bounds with its own paste bounds; if none supplies bounds, the shift stays.
        if (createdEdges.isEmpty()) {
            for ( MTCompleteVertex v : createdVertices ) {
                ModelingLookAndFeel.findPrio( lafs, v.getModel().getType(),
                        laf -> laf.getPasteBounds( sourceModel, v ) ).ifPresent(
                                bounds -> v.setBounds( bounds ) );
            }
        } else {
            // With edges present, label bounds in every language and all control points move by
            // the same offset as the vertices.
            for ( MTCompleteEdge edge : createdEdges ) {
                for ( MTLanguage lang : getLanguages() ) {
                    Rectangle labelBounds = edge.getLabelBounds( lang );
                    labelBounds.x += location.x;
                    labelBounds.y += location.y;

                    edge.setLabelBounds( lang, labelBounds );
                }

                List< Point > newControlPoints = new ArrayList<>();
                for ( Point p : edge.getPath().getControlPoints() ) {
                    newControlPoints.add( new Point( p.x + location.x, p.y
                            + location.y ) );
                }

                edge.getPath().setControlPoints( newControlPoints );
            }
        }
    }

}
