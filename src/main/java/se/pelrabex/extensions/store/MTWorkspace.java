package se.pelrabex.extensions.store;

import java.util.List;

import se.pelrabex.extensions.store.query.MTQueryFactory;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A workspace of a repository, holding its models and symbols.
 */
public interface MTWorkspace extends MTWorkspaceHeader {

    /**
     * @return the id of the repository the workspace belongs to
     */
    long getRepositoryID();

    /**
     * @return true if the workspace may not be changed
     */
    boolean isLocked();

    /**
     * @param type the model type
     * @param uuid the UUID of the new model
     * @return the new model
     */
    MTCompleteModel createModel(ModelType type, String uuid);

    /**
     * @param variant the variant, and with it the type, of the symbol
     * @param uuid the UUID of the new symbol
     * @return the new, unsaved symbol
     */
    MTCompleteSymbol createSymbol(SymbolVariant variant, String uuid);

    /**
     * @param uuid the UUID of the model
     * @return the model, or null if there is none
     */
    MTModelHeader findModel(String uuid);

    /**
     * @param prefix a model prefix
     * @return the model with the prefix, or null if there is none
     */
    MTModelHeader findModelByPrefix(String prefix);

    /**
     * @param referenceID a reference id
     * @return the model with the reference id, or null if there is none
     */
    MTModelHeader findModelByReferenceID(String referenceID);

    /**
     * @param uuids the UUIDs of the models
     * @return the models found
     */
    MTIterator<MTModelHeader> findModelHeadersByUUID(List<String> uuids);

    /**
     * @param name the title to look for
     * @param languages the languages to search
     * @param exact true to match the whole title, false to match a part of it
     * @param ignoreCase true to ignore case
     * @return the ids of the matching symbols
     */
    List<Long> findSymbolsByName(String name, List<MTLanguage> languages, boolean exact,
            boolean ignoreCase);

    /**
     * @return a factory for queries over the workspace
     */
    MTQueryFactory createQuery();
}
