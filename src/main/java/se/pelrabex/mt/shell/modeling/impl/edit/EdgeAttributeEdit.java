/*
 * Base for undoable edits that change one attribute of a set of edges. Subclasses apply the value
 * in doSetAttribute and restore it in undoSetAttribute, recording each edge's prior value through
 * setOldAttribute. setAttribute applies the change to every edge and fires a change. Undo and redo
 * restore or reapply it and queue the edges for saving.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

public abstract class EdgeAttributeEdit< T > extends ModelingEdit {

    /**
     * Edges as given by the caller; every step iterates this collection.
     */
    private Collection< MTCompleteEdge > edges;

    private Map< MTCompleteEdge, T > oldAttributeMap;

    public EdgeAttributeEdit( DefaultModelingModel model,
            Collection< MTCompleteEdge > edges,
            MTRemoteChangeHandler errorHandler ) {
        super( model, null, errorHandler );

        this.edges = edges;
        oldAttributeMap = new HashMap<>();
    }

    /**
     * Keeps only the first value recorded per edge, so when redo runs doSetAttribute again the
     * original value is not replaced by the changed one.
     */
    protected final void setOldAttribute( MTCompleteEdge edge,
            T attribute ) {
        if (!oldAttributeMap.containsKey( edge )) {
            oldAttributeMap.put( edge, attribute );
        }
    }

    /**
     * Returns null for an edge that never had a value recorded.
     */
    protected final T getOldAttribute( MTCompleteEdge edge ) {
        return oldAttributeMap.get( edge );
    }

    protected abstract void doSetAttribute( MTCompleteEdge edge );

    protected abstract void undoSetAttribute( MTCompleteEdge edge );

    @Override
    public final void save() {
        for ( MTCompleteEdge edge : edges ) {
            edge.queueSave( getExceptionHandler() );
        }
    }

    public final void setAttribute() {
        for ( MTCompleteEdge edge : edges ) {
            doSetAttribute( edge );
        }

        fireChange();
    }

    @Override
    public final void redo() throws CannotRedoException {
        super.redo();

        // Reapplies the attribute through the subclass, which also fires a change.
        setAttribute();

        save();
    }

    @Override
    public final void undo() throws CannotUndoException {
        super.undo();

        for ( MTCompleteEdge edge : edges ) {
            undoSetAttribute( edge );
        }

        save();

        fireChange();
    }
}
