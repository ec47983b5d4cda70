/*
 * Reverses the direction of the edges that were selected when the edit was created, and stores the
 * change remotely. reverse() applies it the first time and save() queues the edges for saving.
 * undo and redo both call reverse again, since reversing twice restores the original direction.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.Collection;
import java.util.HashSet;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

public class ReverseDirectionEdit extends ModelingEdit {

    private Collection<MTCompleteEdge> edges;

    /**
     * @param model a model
     * @param selection a selection
     * @param errorHandler called when a remote error occurs
     */
    public ReverseDirectionEdit(DefaultModelingModel model, Selection selection,
            MTRemoteChangeHandler errorHandler) {
        super(model, selection, errorHandler);
        // The edges are copied from the selection once, so later selection changes do not affect
        // which edges undo and redo flip.
        this.edges = new HashSet<>(getSelection().getEdges());
    }

    public void reverse() {
        for (MTCompleteEdge edge : edges) {
            edge.reverse();
        }
    }

    @Override
    public void save() {
        for (MTCompleteEdge edge : edges) {
            edge.queueSave(getExceptionHandler());
        }
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        reverse();
        save();
        fireChange();
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        reverse();
        save();
        fireChange();
    }

}
