package se.pelrabex.mt.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A symbol of a local repository, as stored in its {@code symbol} row with
 * its titles and attribute values. It is stored when first saved; until then
 * its id is 0. Documents of symbols are not stored in local repositories
 * yet.
 */
class SymbolImpl implements MTCompleteSymbol {

    static final String COLUMNS = "s.id, s.uuid, s.workspace_id, s.type_id, s.variant_id, s.prefix,"
            + " s.reference_id, s.home_model";

    private final LocalRepositoryConnection repo;
    private final String uuid;
    private final long workspaceID;
    private long id;
    private SymbolVariant variant;
    private String prefix;
    private String referenceID;
    private String homeModel;
    private final Titles titles;
    private final Attributes attributes;

    /**
     * A new symbol, stored when saved.
     */
    SymbolImpl(LocalRepositoryConnection repo, long workspaceID, SymbolVariant variant, String uuid) {
        this.repo = repo;
        this.workspaceID = workspaceID;
        this.variant = variant;
        this.uuid = uuid;
        this.titles = new Titles();
        this.attributes = new Attributes();
    }

    /**
     * A stored symbol, read from a row of {@link #COLUMNS}.
     */
    SymbolImpl(LocalRepositoryConnection repo, Connection c, ResultSet row) throws SQLException {
        this.repo = repo;
        this.id = row.getLong(1);
        this.uuid = row.getString(2);
        this.workspaceID = row.getLong(3);
        this.variant = Types.variant(row.getString(4), row.getString(5));
        this.prefix = row.getString(6);
        this.referenceID = row.getString(7);
        this.homeModel = row.getString(8);
        this.titles = new Titles(c, uuid);
        this.attributes = new Attributes(c, uuid);
    }

    /**
     * @return the stored symbols with the ids, in the order of the ids; ids
     * of no symbol are left out
     */
    static List<SymbolImpl> load(LocalRepositoryConnection repo, List<Long> ids) {
        return repo.withConnection(c -> {
            Map<Long, SymbolImpl> found = new LinkedHashMap<>();
            for (Long symbolID : ids) {
                try (PreparedStatement statement = c.prepareStatement(
                        "SELECT " + COLUMNS + " FROM symbol s WHERE s.id = ?")) {
                    statement.setLong(1, symbolID);
                    try (ResultSet result = statement.executeQuery()) {
                        if (result.next()) {
                            found.put(symbolID, new SymbolImpl(repo, c, result));
                        }
                    }
                }
            }
            return new ArrayList<>(found.values());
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
    public String getReferenceID() {
        return referenceID == null ? uuid : referenceID;
    }

    @Override
    public String getTypeID() {
        return variant.getType().getID();
    }

    @Override
    public SymbolType getType() {
        return variant.getType();
    }

    @Override
    public void setType(SymbolType type) {
        if (!type.equals(variant.getType())) {
            variant = type.getVariants().get(0);
        }
    }

    @Override
    public SymbolVariant getVariant() {
        return variant;
    }

    @Override
    public void setVariant(SymbolVariant variant) {
        this.variant = variant;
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
    public void setTitle(MTLanguage language, String title) {
        titles.set(language, title);
    }

    @Override
    public String getRawTitle() {
        return getRawTitle(repo.getCurrentLanguage());
    }

    @Override
    public String getRawTitle(MTLanguage language) {
        return titles.raw(language);
    }

    @Override
    public boolean isTranslated(MTLanguage language) {
        return !getRawTitle(language).isEmpty();
    }

    @Override
    public String getPrefix() {
        return prefix;
    }

    /**
     * @return true if the symbol's home model is approved: the symbol may
     * not be changed until a new revision of that model is made
     */
    @Override
    public boolean isRevisionLocked() {
        return homeModel != null && !ModelImpl.find(repo, "m.uuid = ? AND m.revision_locked", homeModel).isEmpty();
    }

    @Override
    public boolean canUserRead(MTUser user) {
        return true;
    }

    @Override
    public boolean canUserWrite(MTUser user) {
        return true;
    }

    @Override
    public MTAttribute getAttribute(MTAttributeType type) {
        return attributes.get(type);
    }

    /**
     * @return the attributes of the repository's attribute types connected to
     * the symbol's type that the filter accepts
     */
    @Override
    public List<MTAttribute> getAttributes(Predicate<MTAttribute> filter) {
        List<MTAttributeType> types = new ArrayList<>();
        for (MTAttributeType type : repo.getRepository().findAttributeTypes()) {
            if (((AttributeTypeImpl) type).isConnectedTo(getType())) {
                types.add(type);
            }
        }
        return attributes.get(types, filter);
    }

    @Override
    public Collection<MTDocumentHeader> getDocuments() {
        return Collections.emptyList();
    }

    @Override
    public List<String> getExtensionDocumentProviders() {
        return Collections.emptyList();
    }

    @Override
    public Collection<MTExtensionDocument> getExtensionDocuments(String provider) {
        return Collections.emptyList();
    }

    @Override
    public Collection<String> getBreakdownUUIDs() {
        return Breakdowns.modelUUIDs(repo, uuid);
    }

    @Override
    public Collection<MTModel> findBreakdowns() {
        return new ArrayList<>(Breakdowns.models(repo, uuid));
    }

    @Override
    public List<MTModelHeader> findBreakdownHeaders() {
        return new ArrayList<>(Breakdowns.models(repo, uuid));
    }

    /**
     * @return the models the symbol is placed in, all readable
     */
    @Override
    public Map<MTModelHeader, Boolean> findParticipatesInModels() {
        Map<MTModelHeader, Boolean> models = new LinkedHashMap<>();
        for (ModelImpl model : ModelImpl.find(repo, "EXISTS (SELECT 1 FROM vertex v WHERE v.model_id = m.id"
                + " AND v.symbol_id = ?)", id)) {
            models.put(model, Boolean.TRUE);
        }
        return models;
    }

    @Override
    public List<Long> findEdgeIDs() {
        return repo.withConnection(c -> Rows.ids(c, "SELECT e.id FROM edge e WHERE EXISTS (SELECT 1 FROM vertex v"
                + " WHERE v.symbol_id = ? AND (v.id = e.from_vertex_id OR v.id = e.to_vertex_id)) ORDER BY e.id", id));
    }

    @Override
    public MTSymbol expand() {
        return this;
    }

    /**
     * @return a new, unsaved symbol of the same variant with the same titles
     */
    @Override
    public MTCompleteSymbol copy() {
        SymbolImpl copy = new SymbolImpl(repo, workspaceID, variant, UUID.randomUUID().toString());
        titles.copyTo(copy.titles);
        attributes.copyTo(copy.attributes);
        copy.prefix = prefix;
        return copy;
    }

    /**
     * @return the operation making a new revision of the symbol's home model
     */
    @Override
    public MTRevisionOperation createRevision() {
        return ModelImpl.find(repo, "m.uuid = ?", homeModel).get(0).createRevision();
    }

    /**
     * @return true if the model with the UUID is the symbol's home model
     */
    boolean isHomeModel(String modelUUID) {
        return modelUUID.equals(homeModel);
    }

    void setHomeModel(String modelUUID) {
        this.homeModel = modelUUID;
    }

    /**
     * Stores the symbol and tells the symbol store's listeners.
     *
     * @throws MTRevisionException if the symbol's home model is approved
     */
    @Override
    public void save() {
        if (isRevisionLocked()) {
            throw new MTRevisionException("The home model of " + getTitle() + " is approved");
        }
        boolean added = id == 0;
        repo.withConnection(c -> {
            if (id == 0) {
                id = Rows.insert(c, "INSERT INTO symbol (uuid, workspace_id, type_id, variant_id, prefix,"
                        + " reference_id, home_model) VALUES (?, ?, ?, ?, ?, ?, ?)", uuid, workspaceID, getTypeID(),
                        variant.getID(), prefix, referenceID, homeModel);
            } else {
                Rows.update(c, "UPDATE symbol SET type_id = ?, variant_id = ?, prefix = ?, reference_id = ?,"
                        + " home_model = ? WHERE id = ?", getTypeID(), variant.getID(), prefix, referenceID,
                        homeModel, id);
            }
            titles.save(c, uuid);
            attributes.save(c, uuid);
            return null;
        });
        repo.getStore().getSymbolStore().fireSaved(this, added, attributes.takeChanged());
    }

    @Override
    public void queueSave(MTRemoteChangeHandler handler) {
        save();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SymbolImpl && ((SymbolImpl) obj).uuid.equals(uuid);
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
