/*
 * Records the creation of an edge as an undoable modeling edit. save creates the edge in the model
 * data from the captured type, router, end vertices and points. It then sets the title for every
 * model language, the label font and colour, the default label bounds and the label orientation,
 * and queues the edge for storage. undo queues removal of that same edge and redo reinserts it and
 * queues it again, so save must have run before either. Store access failures in save and redo are
 * shown through ExceptionHandler and not rethrown.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import galvovan.util.ExceptionHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

public class AddEdgeEdit extends ModelingEdit {
    private EdgeType type;
    private MTCompleteVertex from;
    private MTCompleteVertex to;
    private List<Point> points;
    private EdgeRouter router;
    private String title;
    private Font font;
    private Color fontColor;
    /**
     * Edge created by save; null until save runs, then reused by undo and redo so the same object
     * is removed and reinserted.
     */
    private MTCompleteEdge edge;

    /**
     * Constructs a new AddEdgeEdit.
     */
    public AddEdgeEdit(DefaultModelingModel model, EdgeType type,
            EdgeRouter router, MTCompleteVertex from, MTCompleteVertex to,
            List<Point> points, String title, Font font, Color fontColor,
            MTRemoteChangeHandler errorHandler) {
        super(model, null, errorHandler);
        this.router = router;
        this.type = type;
        this.from = from;
        this.to = to;
        // Copies the caller's list so later changes to it do not alter the points handed to
        // createEdge; a null list throws NullPointerException here.
        this.points = new ArrayList<>(points);
        this.title = title;
        this.font = font;
        this.fontColor = fontColor;
    }

    @Override
    public void save() {
        try {
            edge = getModel().getModelData().createEdge(type,
                    router, from, to, points);
            // A null title leaves titles unset; otherwise the same text is set for each language.
            if (title != null) {
                for (MTLanguage lang : getModel().getLanguages()) {
                    edge.setTitle(lang, title);
                }
            }
            edge.setLabelFont(font);
            edge.setLabelColor(fontColor);
            // Default label bounds are set for every language, whether or not a title was given.
            for (MTLanguage lang : getModel().getLanguages()) {
                edge.setDefaultLabelBounds(lang);
            }
            // Orientation follows the static DefaultModelingModel.rotateEdgeLabels value as it
            // stands when save runs.
            edge.setLabelAlongLine(DefaultModelingModel.rotateEdgeLabels);
            edge.queueSave(getExceptionHandler());
        } catch (MTAccessException ex) {
            ExceptionHandler.show(ex);
        }
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        edge.queueRemove(getExceptionHandler());
        fireChange();
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        try {
            // Reinserts the edge object kept from save instead of calling createEdge again, so its
            // title, label and path settings come back unchanged.
            getModel().getModelData().insertEdge(edge);
            edge.queueSave(getExceptionHandler());
        } catch (MTAccessException ex) {
            ExceptionHandler.show(ex);
        }
        // Listeners are notified even when reinsertion failed and was only reported.
        fireChange();
    }
}
