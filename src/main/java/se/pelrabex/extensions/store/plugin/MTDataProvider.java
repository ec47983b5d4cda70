package se.pelrabex.extensions.store.plugin;

import java.util.Collection;
import java.util.UUID;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTStore;

/**
 * A service that keeps its own data on models, symbols and documents, and
 * follows the content changes of loaded models.
 */
public interface MTDataProvider extends MTPluginDataOperations {

    /**
     * @return the id that the provider's plugin data is stored under
     */
    UUID getProviderUUID();

    /**
     * Called after data has been imported into the repository.
     */
    void imported();

    boolean hasData(MTCompleteModel model);

    boolean hasData(MTCompleteSymbol symbol);

    boolean hasData(MTDocument document);

    /**
     * @param store the store
     * @param model the model
     * @param existing the provider's stored data on the model
     * @return the provider's data object for the model
     */
    Object createOrLoadData(MTStore store, MTCompleteModel model, Collection<MTPluginData> existing);

    /**
     * @param store the store
     * @param symbol the symbol
     * @param existing the provider's stored data on the symbol
     * @return the provider's data object for the symbol
     */
    Object createOrLoadData(MTStore store, MTCompleteSymbol symbol, Collection<MTPluginData> existing);

    /**
     * @param store the store
     * @param document the document
     * @param existing the provider's stored data on the document
     * @return the provider's data object for the document
     */
    Object createOrLoadData(MTStore store, MTDocument document, Collection<MTPluginData> existing);

    void vertexAdded(MTCompleteVertex vertex);

    void vertexRemoved(MTCompleteVertex vertex);

    void edgeAdded(MTCompleteEdge edge);

    void edgeRemoved(MTCompleteEdge edge);

    /**
     * Copies the provider's data on a symbol to a copy of the symbol. Providers
     * that keep no data on symbols have nothing to copy, which is what this
     * default does.
     *
     * @param source the copied symbol
     * @param copy the copy
     */
    default void copySymbolData(MTCompleteSymbol source, MTCompleteSymbol copy) {
    }
}
