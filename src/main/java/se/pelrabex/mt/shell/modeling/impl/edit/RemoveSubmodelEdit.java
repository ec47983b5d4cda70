/*
 * Removes a group of vertices as one undoable edit, together with every edge touching them and any
 * edges listed explicitly. The constructor fixes both collections once. save and redo queue remote
 * removal of the vertices and then the edges. undo reinserts the same objects into the model data,
 * queues them to be saved again and reports them as added.
 */
package se.pelrabex.mt.shell.modeling.impl.edit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingEdit;

public class RemoveSubmodelEdit extends ModelingEdit {

    /**
     * Copy of the vertices passed in, so later changes to the caller's collection do not alter
     * what this edit removes or restores.
     */
    private Collection<MTCompleteVertex> vertices;
    /**
     * Explicit edges plus every in-edge and out-edge of the vertices, collected once into a set.
     * An edge listed twice, or one joining two removed vertices, appears only once.
     */
    private Collection<MTCompleteEdge> edges;

    /**
     * @param model the model
     * @param vertices the vertices to remove
     * @param edges explicitly specified edges to remove
     * @param errorHandler called when a remote error occurs
     */
    public RemoveSubmodelEdit(DefaultModelingModel model,
            Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges,
            MTRemoteChangeHandler errorHandler) {
        // No selection is passed, so this edit works only from the collections given to the
        // constructor.
        super(model, null, errorHandler);
        this.vertices = new ArrayList<>(vertices);
        Set<MTCompleteEdge> edgesToRemove = new HashSet<>();
        edgesToRemove.addAll(edges);
        for (MTCompleteVertex vertex : this.vertices) {
            edgesToRemove.addAll(vertex.getOutEdges());
            edgesToRemove.addAll(vertex.getInEdges());
        }
        this.edges = edgesToRemove;
    }

    @Override
    public void save() {
        // Vertices are queued for removal before edges, the same order redo uses.
        for (MTCompleteVertex vertex : vertices) {
            vertex.queueRemove(getExceptionHandler());
        }
        for (MTCompleteEdge edge : edges) {
            edge.queueRemove(getExceptionHandler());
        }
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        for (MTCompleteVertex vertex : vertices) {
            vertex.queueRemove(getExceptionHandler());
        }
        for (MTCompleteEdge edge : this.edges) {
            edge.queueRemove(getExceptionHandler());
        }
        fireChange();
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        // Reinserts the same vertex and edge objects captured at construction and queues each one
        // for saving, vertices before edges. All of them are then reported as added in a single
        // fireAdd call.
        for (MTCompleteVertex v : vertices) {
            getModel().getModelData().insertVertex(v);
            v.queueSave(getExceptionHandler());
        }
        for (MTCompleteEdge e : this.edges) {
            getModel().getModelData().insertEdge(e);
            e.queueSave(getExceptionHandler());
        }
        fireAdd(vertices, edges);
    }

}
