package se.pelrabex.extensions.store;

import java.util.List;

import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.WorkflowRoleListener;

/**
 * Access to the models of the current workspace and the breakdown links
 * between symbols, edges and models.
 */
public interface MTModelStore {

    void addMTModelStoreListener(MTModelStoreListener listener);

    void removeMTModelStoreListener(MTModelStoreListener listener);

    void addWorkflowRoleListener(WorkflowRoleListener listener);

    void removeWorkflowRoleListener(WorkflowRoleListener listener);

    /**
     * Makes a model the breakdown of a symbol.
     *
     * @param model the model
     * @param symbol the symbol broken down
     */
    void createBreakdown(MTModelHeader model, MTSymbolHeader symbol);

    /**
     * Makes a model the breakdown of an edge.
     *
     * @param model the model
     * @param edge the edge broken down
     */
    void createBreakdown(MTModelHeader model, MTEdgeHeader edge);

    void removeBreakdown(MTModelHeader model, MTCompleteSymbol symbol);

    void removeBreakdown(MTModelHeader model, MTCompleteEdge edge);

    /**
     * @param ids the edge ids
     * @return the edges found
     */
    List<MTEdgeHeader> findEdgeHeaders(List<Long> ids);
}
