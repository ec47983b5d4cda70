package se.pelrabex.mt.store;

import java.util.Collections;
import java.util.List;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTQueryFactory;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A workspace of a local repository, as stored in its {@code workspace} row.
 * Local repositories do not store models and symbols yet: a workspace holds
 * none, and can not be given any.
 */
class WorkspaceImpl implements MTWorkspace {

    private final long id;
    private final long repositoryID;
    private final String title;
    private final boolean locked;

    WorkspaceImpl(long id, long repositoryID, String title, boolean locked) {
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

    @Override
    public MTCompleteModel createModel(ModelType type, String uuid) {
        throw new UnsupportedOperationException("Models are not stored in local repositories yet");
    }

    @Override
    public MTCompleteSymbol createSymbol(SymbolVariant variant, String uuid) {
        throw new UnsupportedOperationException("Symbols are not stored in local repositories yet");
    }

    @Override
    public MTModelHeader findModel(String uuid) {
        throw new UnsupportedOperationException("Models are not stored in local repositories yet");
    }

    @Override
    public MTModelHeader findModelByPrefix(String prefix) {
        throw new UnsupportedOperationException("Models are not stored in local repositories yet");
    }

    @Override
    public MTModelHeader findModelByReferenceID(String referenceID) {
        throw new UnsupportedOperationException("Models are not stored in local repositories yet");
    }

    /**
     * @return the models with the UUIDs: none, as the workspace holds no
     * models
     */
    @Override
    public MTIterator<MTModelHeader> findModelHeadersByUUID(List<String> uuids) {
        return new ListIterator<>(Collections.emptyList());
    }

    @Override
    public List<Long> findSymbolsByName(String name, List<MTLanguage> languages, boolean exact,
            boolean ignoreCase) {
        throw new UnsupportedOperationException("Symbols are not stored in local repositories yet");
    }

    @Override
    public MTQueryFactory createQuery() {
        return new QueryFactoryImpl();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof WorkspaceImpl && ((WorkspaceImpl) obj).id == id
                && ((WorkspaceImpl) obj).repositoryID == repositoryID;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id) * 31 + Long.hashCode(repositoryID);
    }

    @Override
    public String toString() {
        return title;
    }
}
