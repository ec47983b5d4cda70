/*
 * Carries out the model store's operations against a local repository connection. It keeps two
 * listener lists that callers register on. Breakdown creation and removal go to Breakdowns, with
 * the UUID of the symbol or edge and the UUID of the model. The package-level fireSaved and
 * fireRevision, which take a ModelImpl, report saves and revision changes to the model listeners.
 * findEdgeHeaders reads edges by id into EdgeHeader values, which createBreakdown resolves through
 * their own UUID. Every repository access goes through repository(), which casts the store's
 * current connection, so these calls need the store to be on a local repository.
 */
package se.pelrabex.mt.store;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTModelStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.store.event.WorkflowRoleListener;

/**
 * The model store: the listeners to model and workflow role changes, and the
 * breakdowns and edges of the store's open repository.
 */
class ModelStoreImpl implements MTModelStore {

    /**
     * Asked for its connection on every call through repository(), so a connection opened or
     * replaced later is the one used.
     */
    private final StoreImpl store;

    /**
     * Copy-on-write lists: the fire methods iterate a snapshot, so adding or removing a listener
     * during an event pass throws no ConcurrentModificationException and takes effect from the
     * next pass. A listener added twice is called twice, and one removal takes out one occurrence.
     */
    private final List<MTModelStoreListener> modelListeners = new CopyOnWriteArrayList<>();
    private final List<WorkflowRoleListener> roleListeners = new CopyOnWriteArrayList<>();

    ModelStoreImpl(StoreImpl store) {
        this.store = store;
    }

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
        Breakdowns.create(repository(), symbol.expand().getUUID(), model.getUUID());
    }

    @Override
    public void createBreakdown(MTModelHeader model, MTEdgeHeader edge) {
        // An EdgeHeader from findEdgeHeaders carries its UUID in its field; any other header is
        // cast to MTCompleteEdge, so a header of a third kind throws ClassCastException.
        String uuid = edge instanceof EdgeHeader ? ((EdgeHeader) edge).uuid : ((MTCompleteEdge) edge).getUUID();
        Breakdowns.create(repository(), uuid, model.getUUID());
    }

    @Override
    public void removeBreakdown(MTModelHeader model, MTCompleteSymbol symbol) {
        Breakdowns.remove(repository(), symbol.getUUID(), model.getUUID());
    }

    @Override
    public void removeBreakdown(MTModelHeader model, MTCompleteEdge edge) {
        Breakdowns.remove(repository(), edge.getUUID(), model.getUUID());
    }

    /**
     * Tells the listeners that a model was saved (event type 1), and once
     * more for each attribute given new data (event type 3).
     */
    void fireSaved(ModelImpl model, List<MTAttribute> changed) {
        // Events go out listener by listener: each gets the save event and then every attribute
        // event before the next listener gets any. With two listeners and three changed attributes
        // that makes eight calls, four per listener.
        for (MTModelStoreListener listener : modelListeners) {
            listener.modelChanged(model, new ModelChangeEvent(1, null, null));
            for (MTAttribute attribute : changed) {
                listener.modelChanged(model, new ModelChangeEvent(3, attribute.getType(), attribute.getData()));
            }
        }
    }

    /**
     * Tells the listeners that a model's revision was approved, that a new
     * revision was made, or that a change of the revision was recorded.
     *
     * @param state the workflow state the change set, or null when it kept
     * the state
     */
    void fireRevision(ModelImpl model, WorkflowState state) {
        // Read once, while the workspace and repository are asked for anew for each listener.
        LocalRepositoryConnection repo = repository();
        for (MTModelStoreListener listener : modelListeners) {
            // Null means the state was kept, APPROVED is reported as a locked revision, and every
            // other state as a created one.
            if (state == null) {
                listener.revisionChanged(model, repo.getWorkspace(), repo.getRepository());
            } else if (state == WorkflowState.APPROVED) {
                listener.revisionLocked(model, repo.getWorkspace(), repo.getRepository());
            } else {
                listener.revisionCreated(model, repo.getWorkspace(), repo.getRepository());
            }
        }
    }

    /**
     * Throws ClassCastException if the store's connection is not a LocalRepositoryConnection; a
     * null connection passes through as null.
     */
    private LocalRepositoryConnection repository() {
        return (LocalRepositoryConnection) store.getConnection();
    }

    /**
     * @return the edges with the ids, each as the symbols it joins
     */
    @Override
    public List<MTEdgeHeader> findEdgeHeaders(List<Long> ids) {
        LocalRepositoryConnection repo = repository();
        List<MTEdgeHeader> found = new ArrayList<>();
        for (Long id : ids) {
            // Joins both ends of the edge to their vertices and sorts the from end first, giving
            // the symbols of the from and to vertex in that order. An id with no edge gives no
            // rows, and an edge whose two ends are the same vertex gives one row.
            List<Long> symbols = repo.withConnection(c -> Rows.ids(c, "SELECT v.symbol_id FROM edge e JOIN vertex v"
                    + " ON v.id = e.from_vertex_id OR v.id = e.to_vertex_id WHERE e.id = ?"
                    + " ORDER BY CASE WHEN v.id = e.from_vertex_id THEN 0 ELSE 1 END", id));
            // A second use of the connection reads the UUID, which is null when no edge has the
            // id.
            String uuid = repo.withConnection(c -> {
                try (PreparedStatement statement = c.prepareStatement("SELECT uuid FROM edge WHERE id = ?")) {
                    statement.setLong(1, id);
                    try (ResultSet result = statement.executeQuery()) {
                        return result.next() ? result.getString(1) : null;
                    }
                }
            });
            // Only edges read with exactly two end symbols become headers, so the result can be
            // shorter than ids; the headers it holds keep the order of ids.
            if (symbols.size() == 2) {
                found.add(new EdgeHeader(uuid, symbols.get(0), symbols.get(1)));
            }
        }
        return found;
    }

    /**
     * An edge read as its UUID and the two symbols it joins.
     */
    private class EdgeHeader implements MTEdge {

        private final String uuid;
        private final long fromSymbolID;
        private final long toSymbolID;

        EdgeHeader(String uuid, long fromSymbolID, long toSymbolID) {
            this.uuid = uuid;
            this.fromSymbolID = fromSymbolID;
            this.toSymbolID = toSymbolID;
        }

        /**
         * Already holds all it offers, so it expands to itself.
         */
        @Override
        public MTEdge expand() {
            return this;
        }

        @Override
        public long getFromSymbolID() {
            return fromSymbolID;
        }

        @Override
        public long getToSymbolID() {
            return toSymbolID;
        }

        @Override
        public List<MTModelHeader> findBreakdownHeaders() {
            // Read from the repository on each call, through the enclosing store's current
            // connection; the copy is a new list the caller may change.
            return new ArrayList<>(Breakdowns.models(repository(), uuid));
        }
    }
}
