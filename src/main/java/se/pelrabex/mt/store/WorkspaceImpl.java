/*
 * Represents one workspace row of a local repository connection and hands out the models, symbols
 * and queries of that workspace. Every factory and lookup passes the shared connection together
 * with this workspace's id, so what it returns is bound to this workspace. Single-model lookups
 * run a filtered model query and keep its first match, and the batch UUID lookup repeats that per
 * UUID.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTQueryFactory;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A workspace of a local repository, as stored in its {@code workspace} row,
 * holding the models and symbols stored with its id.
 */
class WorkspaceImpl implements MTWorkspace {

    private final LocalRepositoryConnection repo;
    private final long id;
    private final long repositoryID;
    private final String title;
    /**
     * Captured when the object is built, so isLocked reports the value read then and does not
     * query the connection again.
     */
    private final boolean locked;

    WorkspaceImpl(LocalRepositoryConnection repo, long id, long repositoryID, String title, boolean locked) {
        this.repo = repo;
        this.id = id;
        this.repositoryID = repositoryID;
        this.title = title;
        this.locked = locked;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public long getRepositoryID() {
        return repositoryID;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    /**
     * @return a new model, stored when saved
     */
    @Override
    public MTCompleteModel createModel(ModelType type, String uuid) {
        return new ModelImpl(repo, id, type, uuid);
    }

    /**
     * @return a new symbol, stored when saved
     */
    @Override
    public MTCompleteSymbol createSymbol(SymbolVariant variant, String uuid) {
        return new SymbolImpl(repo, id, variant, uuid);
    }

    @Override
    public MTModelHeader findModel(String uuid) {
        // The placeholders are bound in order, first this workspace's id and then the UUID.
        return first(ModelImpl.find(repo, "m.workspace_id = ? AND m.uuid = ?", id, uuid));
    }

    @Override
    public MTModelHeader findModelByPrefix(String prefix) {
        return first(ModelImpl.find(repo, "m.workspace_id = ? AND m.prefix = ?", id, prefix));
    }

    @Override
    public MTModelHeader findModelByReferenceID(String referenceID) {
        return first(ModelImpl.find(repo, "m.workspace_id = ? AND m.reference_id = ?", id, referenceID));
    }

    private static MTModelHeader first(List<ModelImpl> models) {
        // Returns null when nothing matches; with several matches only the first row that find
        // returned is kept.
        return models.isEmpty() ? null : models.get(0);
    }

    /**
     * @return the models with the UUIDs, in the order of the UUIDs
     */
    @Override
    public MTIterator<MTModelHeader> findModelHeadersByUUID(List<String> uuids) {
        // One lookup per UUID; unknown UUIDs are skipped and repeated ones are added again, so [a,
        // x, a] with x unknown yields [a, a].
        List<MTModelHeader> found = new ArrayList<>();
        for (String uuid : uuids) {
            MTModelHeader model = findModel(uuid);
            if (model != null) {
                found.add(model);
            }
        }
        return new ListIterator<>(found);
    }

    @Override
    public List<Long> findSymbolsByName(String name, List<MTLanguage> languages, boolean exact,
            boolean ignoreCase) {
        // Each language runs its own symbol query; the ids are merged in first-seen order without
        // duplicates, and an empty language list gives an empty result.
        List<Long> found = new ArrayList<>();
        for (MTLanguage language : languages) {
            for (Long symbolID : new SymbolQueryImpl(repo, id).selectAll()
                    .withPattern(name, language, exact, ignoreCase).execute().getIDs(MTSymbol.class)) {
                // A linear search of the list keeps the order stable, at quadratic cost for many
                // hits.
                if (!found.contains(symbolID)) {
                    found.add(symbolID);
                }
            }
        }
        return found;
    }

    @Override
    public MTQueryFactory createQuery() {
        return new QueryFactoryImpl(repo, id);
    }

    @Override
    public boolean equals(Object obj) {
        // Only the id and the repository id count, so two loads of the same row are equal even if
        // title or lock state differ.
        return obj instanceof WorkspaceImpl && ((WorkspaceImpl) obj).id == id
                && ((WorkspaceImpl) obj).repositoryID == repositoryID;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, keeping equal workspaces at equal hash codes.
        return Long.hashCode(id) * 31 + Long.hashCode(repositoryID);
    }

    @Override
    public String toString() {
        return title;
    }
}
