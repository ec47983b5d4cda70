package se.pelrabex.mt.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;

/**
 * A model of a local repository, as stored in its {@code model} row with its
 * titles. As a header it holds no content; {@link #load()} reads the model
 * with its vertices, edges and the symbols they place. A new model is stored
 * when first saved. The one user of a local repository maintains every
 * model, and holds every lock of its revisions.
 */
class ModelImpl implements MTCompleteModel {

    private static final String COLUMNS = "m.id, m.uuid, m.workspace_id, m.type_id, m.prefix, m.reference_id,"
            + " m.workflow_state, m.revision_locked";

    private final LocalRepositoryConnection repo;
    private final String uuid;
    private final long workspaceID;
    private final ModelType type;
    private long id;
    private String prefix;
    private String referenceID;
    private WorkflowState workflowState = WorkflowState.EDITABLE;
    private boolean revisionLocked;
    private final Titles titles;
    private final Attributes attributes;
    private final List<VertexImpl> vertices = new ArrayList<>();
    private final List<EdgeImpl> edges = new ArrayList<>();

    /**
     * A new model, stored when saved.
     */
    ModelImpl(LocalRepositoryConnection repo, long workspaceID, ModelType type, String uuid) {
        this.repo = repo;
        this.workspaceID = workspaceID;
        this.type = type;
        this.uuid = uuid;
        this.titles = new Titles();
        this.attributes = new Attributes();
    }

    private ModelImpl(LocalRepositoryConnection repo, Connection c, ResultSet row) throws SQLException {
        this.repo = repo;
        this.id = row.getLong(1);
        this.uuid = row.getString(2);
        this.workspaceID = row.getLong(3);
        this.type = Types.modelType(row.getString(4));
        this.prefix = row.getString(5);
        this.referenceID = row.getString(6);
        this.workflowState = WorkflowState.valueOf(row.getString(7));
        this.revisionLocked = row.getBoolean(8);
        this.titles = new Titles(c, uuid);
        this.attributes = new Attributes(c, uuid);
    }

    /**
     * @param condition an SQL condition on the model table {@code m}
     * @param values the values of the condition's parameters
     * @return the models meeting the condition, without content, oldest
     * first
     */
    static List<ModelImpl> find(LocalRepositoryConnection repo, String condition, Object... values) {
        return repo.withConnection(c -> {
            List<ModelImpl> models = new ArrayList<>();
            try (PreparedStatement statement = c.prepareStatement(
                    "SELECT " + COLUMNS + " FROM model m WHERE " + condition + " ORDER BY m.id")) {
                for (int i = 0; i < values.length; i++) {
                    statement.setObject(i + 1, values[i]);
                }
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        models.add(new ModelImpl(repo, c, result));
                    }
                }
            }
            return models;
        });
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public String getTitle() {
        return getTitle(repo.getCurrentLanguage());
    }

    /**
     * @return the title in the language, else in the first language that
     * has one, else an empty title
     */
    @Override
    public String getTitle(MTLanguage language) {
        return titles.get(language, repo.getLanguages());
    }

    @Override
    public void setTitle(String title) {
        setTitle(repo.getCurrentLanguage(), title);
    }

    @Override
    public void setTitle(MTLanguage language, String title) {
        titles.set(language, title);
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    @Override
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public void setReferenceID(String referenceID) {
        this.referenceID = referenceID;
    }

    @Override
    public String getTypeID() {
        return type.getID();
    }

    @Override
    public ModelType getType() {
        return type;
    }

    @Override
    public WorkflowState getWorkflowState() {
        return workflowState;
    }

    @Override
    public void setWorkflowState(WorkflowState state) {
        this.workflowState = state;
    }

    @Override
    public MTModel expand() {
        return this;
    }

    /**
     * @return the model as now stored, with its content; a model not stored
     * yet comes back as it is
     */
    @Override
    public MTCompleteModel load() {
        if (id == 0) {
            return this;
        }
        List<ModelImpl> found = find(repo, "m.id = ?", id);
        if (found.isEmpty()) {
            return null;
        }
        ModelImpl loaded = found.get(0);
        repo.withConnection(c -> {
            loaded.readContent(c);
            return null;
        });
        return loaded;
    }

    private void readContent(Connection c) throws SQLException {
        Map<Long, SymbolImpl> symbols = new HashMap<>();
        Map<Long, VertexImpl> byID = new HashMap<>();
        try (PreparedStatement statement = c.prepareStatement("SELECT " + SymbolImpl.COLUMNS + ", "
                + VertexImpl.COLUMNS + " FROM vertex v JOIN symbol s ON s.id = v.symbol_id WHERE v.model_id = ?"
                + " ORDER BY v.z_order, v.id")) {
            statement.setLong(1, id);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    SymbolImpl symbol = symbols.get(result.getLong(1));
                    if (symbol == null) {
                        symbol = new SymbolImpl(repo, c, result);
                        symbols.put(symbol.getID(), symbol);
                    }
                    VertexImpl vertex = new VertexImpl(this, symbol, result, 9);
                    vertices.add(vertex);
                    byID.put(vertex.getID(), vertex);
                }
            }
        }
        try (PreparedStatement statement = c.prepareStatement(
                "SELECT " + EdgeImpl.COLUMNS + " FROM edge e WHERE e.model_id = ? ORDER BY e.id")) {
            statement.setLong(1, id);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    edges.add(new EdgeImpl(this, byID, c, result));
                }
            }
        }
    }

    LocalRepositoryConnection getRepositoryConnection() {
        return repo;
    }

    @Override
    public boolean isRevisionLocked() {
        return revisionLocked;
    }

    @Override
    public Collection<MTUserHeader> getApprovers() {
        return Collections.emptyList();
    }

    @Override
    public Collection<MTUserHeader> getReviewers() {
        return Collections.emptyList();
    }

    @Override
    public Collection<MTUserHeader> getMaintainers() {
        MTUser user = repo.getUser();
        return user == null ? Collections.emptyList() : Collections.singletonList(user);
    }

    /**
     * @return when each change of the model's revision was made
     */
    @Override
    public List<MTRevisionLogEntry> getRevisionLog() {
        return repo.withConnection(c -> {
            List<MTRevisionLogEntry> log = new ArrayList<>();
            try (PreparedStatement statement = c.prepareStatement(
                    "SELECT made FROM revision_log WHERE model_uuid = ? ORDER BY id")) {
                statement.setString(1, uuid);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        Date made = new Date(result.getTimestamp(1).getTime());
                        log.add(() -> made);
                    }
                }
            }
            return log;
        });
    }

    /**
     * @return the operation starting a new, editable revision of the model
     */
    @Override
    public MTRevisionOperation createRevision() {
        return new RevisionOperation(false, WorkflowState.EDITABLE);
    }

    /**
     * @return the operation recording a change of the model's revision
     */
    @Override
    public MTRevisionOperation changeRevision() {
        return new RevisionOperation(revisionLocked, null);
    }

    /**
     * @return the operation approving the model's revision, which may not be
     * changed then
     */
    @Override
    public MTRevisionOperation lockRevision() {
        return new RevisionOperation(true, WorkflowState.APPROVED);
    }

    /**
     * @return editable unless the revision or the workspace is locked
     */
    @Override
    public MTEditState getEditState() {
        WorkspaceImpl workspace = repo.getWorkspace();
        boolean editable = !revisionLocked && (workspace == null || !workspace.isLocked());
        return () -> editable;
    }

    /**
     * Local repositories have one user, so a model needs no lock.
     */
    @Override
    public void lock(long duration) {
    }

    @Override
    public void releaseLock() {
    }

    @Override
    public boolean canUserRead(MTUser user) {
        return true;
    }

    /**
     * @return the bounds of the vertices, their labels and the edges; an
     * empty rectangle at the origin when the model is empty
     */
    @Override
    public Rectangle getBounds() {
        Rectangle bounds = null;
        for (VertexImpl vertex : vertices) {
            bounds = union(bounds, vertex.getBounds());
            if (vertex.isLabelVisible()) {
                bounds = union(bounds, vertex.getLabelBounds());
            }
        }
        for (EdgeImpl edge : edges) {
            bounds = union(bounds, edge.getPath().getPathBounds());
            bounds = union(bounds, edge.getLabelBounds());
        }
        return bounds == null ? new Rectangle() : bounds;
    }

    private static Rectangle union(Rectangle bounds, Rectangle more) {
        if (more == null) {
            return bounds;
        }
        return bounds == null ? new Rectangle(more) : bounds.union(more);
    }

    @Override
    public List<MTCompleteVertex> getVertices() {
        return new ArrayList<>(vertices);
    }

    @Override
    public Collection<MTCompleteEdge> getEdges() {
        return new ArrayList<>(edges);
    }

    /**
     * @return the symbols the vertices place, each once
     */
    @Override
    public Collection<MTCompleteSymbol> getSymbols() {
        Set<MTCompleteSymbol> symbols = new LinkedHashSet<>();
        for (VertexImpl vertex : vertices) {
            symbols.add(vertex.getSymbol());
        }
        return new ArrayList<>(symbols);
    }

    @Override
    public Collection<MTCompleteLayer> getLayers() {
        Set<MTCompleteLayer> layers = new LinkedHashSet<>();
        layers.add(LayerImpl.DEFAULT);
        for (VertexImpl vertex : vertices) {
            layers.add(vertex.getLayer());
        }
        return new ArrayList<>(layers);
    }

    @Override
    public MTAttribute getAttribute(MTAttributeType type) {
        return attributes.get(type);
    }

    /**
     * Places a symbol at the location, in its variant's default size, in
     * front of the other vertices. A symbol placed in the model before is
     * placed again as the same object.
     */
    @Override
    public MTCompleteVertex addSymbol(MTSymbol symbol, Point location) {
        SymbolImpl placed = null;
        for (VertexImpl vertex : vertices) {
            if (vertex.getSymbol().getUUID().equals(symbol.getUUID())) {
                placed = vertex.getSymbol();
            }
        }
        if (placed == null) {
            placed = symbol instanceof SymbolImpl ? (SymbolImpl) symbol
                    : SymbolImpl.load(repo, Collections.singletonList(symbol.getID())).get(0);
        }
        VertexImpl vertex = new VertexImpl(this, placed,
                new Rectangle(location, placed.getVariant().getDefaultSize()), nextZOrder());
        vertices.add(vertex);
        return vertex;
    }

    int nextZOrder() {
        int z = 0;
        for (VertexImpl vertex : vertices) {
            z = Math.max(z, vertex.getZOrder() + 1);
        }
        return z;
    }

    @Override
    public MTCompleteEdge createEdge(EdgeType type, EdgeRouter router, MTCompleteVertex from, MTCompleteVertex to,
            List<Point> controlPoints) {
        return new EdgeImpl(this, type, router, (VertexImpl) from, (VertexImpl) to, controlPoints);
    }

    @Override
    public void insertVertex(MTCompleteVertex vertex) {
        if (!vertices.contains(vertex)) {
            vertices.add((VertexImpl) vertex);
        }
    }

    @Override
    public void insertEdge(MTCompleteEdge edge) {
        if (!edges.contains(edge)) {
            edges.add((EdgeImpl) edge);
        }
    }

    void removeVertex(VertexImpl vertex) {
        vertices.remove(vertex);
        edges.removeIf(edge -> edge.getFrom().equals(vertex) || edge.getTo().equals(vertex));
    }

    void removeEdge(EdgeImpl edge) {
        edges.remove(edge);
    }

    List<EdgeImpl> edgesOf(VertexImpl vertex, boolean incoming) {
        List<EdgeImpl> found = new ArrayList<>();
        for (EdgeImpl edge : edges) {
            if ((incoming ? edge.getTo() : edge.getFrom()).equals(vertex)) {
                found.add(edge);
            }
        }
        return found;
    }

    /**
     * Lets each edge's router lay out its path again between its vertices.
     */
    @Override
    public void alignEdges(Set<MTCompleteEdge> alignedEdges, boolean avoidObstacles) {
        for (MTCompleteEdge edge : alignedEdges) {
            edge.getPath().updateEndpoints(edge.getPath().getControlPoints(), null, null, null);
        }
    }

    @Override
    public void moveVertexToLayerType(MTCompleteVertex vertex, MTLayerType layerType) {
        ((VertexImpl) vertex).setLayer(new LayerImpl(layerType.getUUID()));
    }

    /**
     * Stores the model and tells the model store's listeners, of a new
     * workflow state as a change of the revision.
     *
     * @throws MTRevisionException if the stored revision is approved
     */
    @Override
    public void save() {
        List<ModelImpl> stored = id == 0 ? Collections.emptyList() : find(repo, "m.id = ?", id);
        if (!stored.isEmpty() && stored.get(0).revisionLocked) {
            throw new MTRevisionException("The revision of " + getTitle() + " is approved");
        }
        store();
        if (!stored.isEmpty() && stored.get(0).workflowState != workflowState) {
            repo.getStore().getModelStore().fireRevision(this, null);
        }
    }

    private void store() {
        repo.withConnection(c -> {
            if (id == 0) {
                id = Rows.insert(c, "INSERT INTO model (uuid, workspace_id, type_id, prefix, reference_id,"
                        + " workflow_state) VALUES (?, ?, ?, ?, ?, ?)", uuid, workspaceID, type.getID(), prefix,
                        referenceID, workflowState.name());
            } else {
                Rows.update(c, "UPDATE model SET prefix = ?, reference_id = ?, workflow_state = ?, revision_locked = ?"
                        + " WHERE id = ?", prefix, referenceID, workflowState.name(), revisionLocked, id);
            }
            titles.save(c, uuid);
            attributes.save(c, uuid);
            return null;
        });
        repo.getStore().getModelStore().fireSaved(this, attributes.takeChanged());
    }

    /**
     * A change of the model's revision: its lock and workflow state, and an
     * entry in its revision log. The one user of a local repository holds
     * every lock.
     */
    private class RevisionOperation implements MTRevisionOperation {

        private final boolean locked;
        private final WorkflowState state;

        /**
         * @param state the workflow state after the operation, or null to
         * keep the state
         */
        RevisionOperation(boolean locked, WorkflowState state) {
            this.locked = locked;
            this.state = state;
        }

        @Override
        public boolean hasLocks() {
            return true;
        }

        @Override
        public Collection<MTModel> getModels() {
            return Collections.singletonList(ModelImpl.this);
        }

        @Override
        public void performOperation(String message) {
            revisionLocked = locked;
            if (state != null) {
                workflowState = state;
            }
            store();
            repo.withConnection(c -> Rows.update(c, "INSERT INTO revision_log (model_uuid, made, message)"
                    + " VALUES (?, ?, ?)", uuid, new Timestamp(System.currentTimeMillis()), message));
            repo.getStore().getModelStore().fireRevision(ModelImpl.this, state);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ModelImpl && ((ModelImpl) obj).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
