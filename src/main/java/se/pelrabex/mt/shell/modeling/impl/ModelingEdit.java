/*
 * Base for undoable edits on a DefaultModelingModel. Each edit keeps the model, the selection and
 * a handler for remote change failures. Subclasses implement save and announce their changes
 * through the protected fire methods, which forward to the model. Undo and redo bookkeeping comes
 * from AbstractUndoableEdit.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.util.Collection;

import javax.swing.undo.AbstractUndoableEdit;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.ui.modeling.Selection;

/**
 * A model edit.
 *
 *
 */
public abstract class ModelingEdit extends AbstractUndoableEdit {

    private final DefaultModelingModel model;
    private final Selection selection;
    private final MTRemoteChangeHandler exceptionHandler;

    public ModelingEdit(DefaultModelingModel model, Selection selection, MTRemoteChangeHandler exceptionHandler) {
        this.model = model;
        this.exceptionHandler = exceptionHandler;
        this.selection = selection;
    }

    /**
     * Save model.
     */
    public abstract void save();

    protected MTRemoteChangeHandler getExceptionHandler() {
        return exceptionHandler;
    }

    /**
     * Final, so every subclass reads the selection passed at construction.
     */
    protected final Selection getSelection() {
        return selection;
    }

    /**
     * Delegates on each call, so the result reflects the model's languages at that moment, not at
     * construction.
     */
    public Collection<MTLanguage> getLanguages() {
        return model.getLanguages();
    }

    public MTLanguage getCurrentLanguage() {
        return model.getLanguage();
    }

    public DefaultModelingModel getModel() {
        return model;
    }

    protected void fireChange() {
        model.fireModelChanged();
    }

    /**
     * Forwards the added vertices and edges to the model, which sends its own add notification.
     */
    protected void fireAdd(Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges) {
        model.fireAdd(vertices, edges);
    }

    protected void fireLayerChanged(Collection<MTCompleteVertex> vertices) {
        model.fireLayerChanged(vertices);
    }
}
