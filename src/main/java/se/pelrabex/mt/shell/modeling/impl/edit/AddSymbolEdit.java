/*
 * Places a symbol in the model as a vertex, as an undoable edit. save adds the symbol, gives it
 * the requested bounds and any label font or colour, and snaps it to the grid when the grid is on.
 * It also sets default label bounds per language, calls setOwningSymbol for a new symbol, runs the
 * look-and-feel place action if one is found, and queues the vertex for storage. undo queues
 * removal of that vertex and redo reinserts it and queues it again. getVertex returns null until
 * save has run.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import galvovan.util.ExceptionHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

public class AddSymbolEdit extends ModelingEdit {
    private final MTSymbol symbol;
    private final boolean newSymbol;
    private final Rectangle bounds;
    private final Font font;
    private final Color fontColor;
    /**
     * Look-and-feel rules consulted in save; the caller's list is held as given, not copied.
     */
    private final List<ModelingLookAndFeel> lafs;
    /**
     * Vertex created by save and reused by undo and redo; null before save.
     */
    private MTCompleteVertex vertex;

    /**
     * Constructs a new AddSymbolEdit.
     */
    public AddSymbolEdit(DefaultModelingModel model, MTSymbol symbol,
            boolean newSymbol, Rectangle bounds, Font font, Color fontColor,
            List<ModelingLookAndFeel> lafs, MTRemoteChangeHandler errorHandler) {
        super(model, null, errorHandler);
        this.bounds = bounds;
        this.font = font;
        this.fontColor = fontColor;
        this.symbol = symbol;
        this.newSymbol = newSymbol;
        this.lafs = lafs;
    }

    /**
     * @return the added vertex.
     */
    public MTCompleteVertex getVertex() {
        return vertex;
    }

    @Override
    public void save() {
        try {
            // The symbol is added at (0, 0) and given its real position by setBounds on the next
            // line.
            vertex = getModel().getModelData().addSymbol(symbol,
                    new Point(0, 0));
            vertex.setBounds(bounds);
            // A null font or colour leaves the vertex's label style as addSymbol created it.
            if (font != null) {
                vertex.setLabelFont(font);
            }
            if (fontColor != null) {
                vertex.setLabelColor(fontColor);
            }
            // Snapping runs after the requested bounds are applied, so the kept bounds are the
            // grid-locked form of bounds.
            if (getModel().getGrid().isOn()) {
                vertex.setBounds(getModel().getGrid().lockToGrid(
                        vertex.getBounds()));
            }
            // Called once per model language after the vertex bounds are final, including any grid
            // snap.
            for (MTLanguage lang : getModel().getLanguages()) {
                vertex.setDefaultLabelBounds(lang);
            }
            // setOwningSymbol is called only when the caller flagged the symbol as new.
            if (newSymbol) {
                vertex.setOwningSymbol();
            }
            // findPrio yields an optional place action for this model type; when none is found an
            // empty Runnable runs, so placement goes on without an extra step.
            ModelingLookAndFeel.findPrio(lafs, getModel().getModelType(),
                    laf -> laf.getPlaceAction(vertex)).orElse((Runnable) () -> {}).run();
            // Queued last so the stored vertex includes every change above, the place action's
            // included.
            vertex.queueSave(getExceptionHandler());
        } catch (MTAccessException ex) {
            ExceptionHandler.show(ex);
        }
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        vertex.queueRemove(getExceptionHandler());
        fireChange();
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        // Reinserts the vertex kept from save, bringing back its bounds and label settings without
        // repeating the grid snap or the place action.
        getModel().getModelData().insertVertex(vertex);
        vertex.queueSave(getExceptionHandler());
        fireChange();
    }
}
