package se.pelrabex.mt.store;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTModelStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.WorkflowRoleListener;

/**
 * The model store: the listeners to model and workflow role changes. Local
 * repositories do not store models and breakdowns yet.
 */
class ModelStoreImpl implements MTModelStore {

    private final List<MTModelStoreListener> modelListeners = new CopyOnWriteArrayList<>();
    private final List<WorkflowRoleListener> roleListeners = new CopyOnWriteArrayList<>();

    @Override
    public void addMTModelStoreListener(MTModelStoreListener listener) {
        modelListeners.add(listener);
    }

    @Override
    public void removeMTModelStoreListener(MTModelStoreListener listener) {
        modelListeners.remove(listener);
    }

    @Override
    public void addWorkflowRoleListener(WorkflowRoleListener listener) {
        roleListeners.add(listener);
    }

    @Override
    public void removeWorkflowRoleListener(WorkflowRoleListener listener) {
        roleListeners.remove(listener);
    }

    @Override
    public void createBreakdown(MTModelHeader model, MTSymbolHeader symbol) {
        throw new UnsupportedOperationException("Breakdowns are not stored in local repositories yet");
    }

    @Override
    public void createBreakdown(MTModelHeader model, MTEdgeHeader edge) {
        throw new UnsupportedOperationException("Breakdowns are not stored in local repositories yet");
    }

    @Override
    public void removeBreakdown(MTModelHeader model, MTCompleteSymbol symbol) {
        throw new UnsupportedOperationException("Breakdowns are not stored in local repositories yet");
    }

    @Override
    public void removeBreakdown(MTModelHeader model, MTCompleteEdge edge) {
        throw new UnsupportedOperationException("Breakdowns are not stored in local repositories yet");
    }

    @Override
    public List<MTEdgeHeader> findEdgeHeaders(List<Long> ids) {
        throw new UnsupportedOperationException("Edges are not stored in local repositories yet");
    }
}
