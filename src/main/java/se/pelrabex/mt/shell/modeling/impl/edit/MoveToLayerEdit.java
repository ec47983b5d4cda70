package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

/**
 * Undoable edit for moving vertices to layers
 */
public class MoveToLayerEdit extends ModelingEdit {
    /** The vertices to move */
    private Collection<MTCompleteVertex> vertices;

    /** The layer to move the vertices to */
    private MTLayerType layer;

    /** The layer before the vertices were moved */
    private Map<MTCompleteVertex, MTLayerType> oldLayer;
    
    /////////////////////////////////////////////////////////////////////
    
    /**
     * Constructs a new edit
     * @param model the model
     * @param vertices the vertices to move
     * @param layer the layer to move the vertices to
     * @param errorHandler handler handling save errors
     */
    public MoveToLayerEdit(DefaultModelingModel model, 
            Collection<MTCompleteVertex> vertices, MTLayerType layer, 
            MTRemoteChangeHandler errorHandler) {
        // This edit has no selection, and every vertex is passed in explicitly.
        super(model, null, errorHandler);
        
        this.layer = layer;
        this.vertices = new ArrayList<>(vertices);
        
        oldLayer = new HashMap<>();
        // The original layer of each vertex is stored before any move. A vertex given twice keeps
        // a single entry.
        for (MTCompleteVertex vertex : vertices) {
            oldLayer.put(vertex, vertex.getLayer().getLayerType());
        }
    }

    /**
     * Moves the vertices to the specified layer
     */
    public void doMove() {
        // The constructor changes nothing. This applies the move and is also used by redo.
        for (MTCompleteVertex vertex : vertices) {
            getModel().getModelData().moveVertexToLayerType(vertex, layer);
        }
        
        fireLayerChanged(vertices);
    }

    /**
     * Undo. Moves the vertices back and saves the change
     */
    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        for (Map.Entry<MTCompleteVertex, MTLayerType> entry : oldLayer.entrySet()) {
            getModel().getModelData().
                    moveVertexToLayerType(entry.getKey(), entry.getValue());
        }
        
        // Listeners are notified before the restored layers are queued for saving.
        fireLayerChanged(vertices);
        save();
    }

    /**
     * Redo. Moves the vertices to the layer and saves the change
     */
    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        doMove();
        save();
    }

    /**
     * Saves the change of layer to the data store
     */
    @Override
    public void save() {
        // Every vertex is queued, even one that was already on the target layer.
        for (MTCompleteVertex vertex : vertices) {
            vertex.queueSave(getExceptionHandler());
        }
    }
}
