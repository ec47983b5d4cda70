/*
 * Sets the frozen flag of the selected vertices as an undoable edit. setFrozen records each
 * vertex's current flag by UUID before setting the new value. Undo writes the recorded flags back,
 * and redo repeats setFrozen with the same value. Undo and redo both queue the vertices for saving
 * and fire a change.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

public class FreezeEdit extends ModelingEdit {

    private final Collection< MTCompleteVertex > vertices;

    /**
     * Flag each vertex had before the last setFrozen, keyed by vertex UUID.
     */
    private final Map< String, Boolean > previousValues;

    private boolean value;

    public FreezeEdit( DefaultModelingModel model, Selection selection,
            MTRemoteChangeHandler errorHandler ) {
        super( model, selection, errorHandler );

        previousValues = new HashMap<>();
        // Copies the selection's vertices when the edit is made, so later selection changes do not
        // alter which vertices it affects.
        vertices = new HashSet<>( getSelection().getVertices() );
    }

    public void setFrozen( boolean value ) {
        this.value = value;

        for ( MTCompleteVertex vertex : vertices ) {
            // Recorded on every call; during redo the vertices are back in their earlier state, so
            // the recorded flags remain the original ones.
            previousValues.put( vertex.getUUID(), vertex.isFrozen() );

            vertex.setFrozen( value );
        }
    }

    @Override
    public void save() {
        for ( MTCompleteVertex vertex : vertices ) {
            vertex.queueSave( getExceptionHandler() );
        }
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();

        setPreviousValues();

        save();

        fireChange();
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();

        setFrozen( value );

        save();

        fireChange();
    }

    private void setPreviousValues() {
        for ( MTCompleteVertex vertex : vertices ) {
            Boolean previousValue = previousValues.get( vertex.getUUID() );

            // A vertex with no recorded flag, for example when setFrozen never ran, is left
            // unchanged.
            if (previousValue != null) {
                vertex.setFrozen( previousValue );
            }
        }
    }

}
