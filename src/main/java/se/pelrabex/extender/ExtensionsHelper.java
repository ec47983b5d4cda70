package se.pelrabex.extender;

import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Helper for finding registered extensions conveniently.
 *
 * @see ModelType
 * @see SymbolType
 *
 */
public interface ExtensionsHelper {
	/**
	 * Get a list of all services of the provided type.
	 *
	 * @param <T> The type of service to fetch from the OSGi service registry.
	 * @param clazz The class associated with this service type.
	 * @return A list of services.
	 */
	public <T> List<T> getServices(Class<T> clazz);

	/**
	 * Get all registered model types.
	 *
	 * @return A list of model types.
	 */
	public List<ModelType> getModelTypes();

        /**
         * Takes a collection of IDs, as getModelType takes one; how unknown or repeated IDs are
         * handled is up to the implementation.
         */
        public List<ModelType> getModelTypes(Collection<String> ids);

	/**
	 * Get a specific model types.
	 *
	 * @param id The ID of the model type to get.
	 * @return The model type or {@code null} if no such ID.
	 */
	public ModelType getModelType(String id);

	/**
	 * Get the list of registered symbol types.
	 *
	 * @return List of symbol types.
	 */
	public List<SymbolType> getSymbolTypes();

        /**
         * Counterpart of getSymbolTypes for a collection of IDs, with the same open contract as
         * getModelTypes(Collection).
         */
        public List<SymbolType> getSymbolTypes(Collection<String> ids);

	/**
	 * Get a specific symbol type.
	 *
	 * @param id The ID of the symbol type to get.
	 * @return the symbol type.
	 */
	public SymbolType getSymbolType(String id);

	/**
	 * Get a list of edge types.
	 *
	 * @return List of edge types.
	 */
	public List<EdgeType> getEdgeTypes();

        /**
         * Counterpart of getEdgeTypes for a collection of IDs, with the same open contract as
         * getModelTypes(Collection).
         */
        public List<EdgeType> getEdgeTypes(Collection<String> ids);

	/**
	 * Get specific edge type.
	 *
	 * @param id The id of the edge type to get.
	 * @return the edge type.
	 */
	public EdgeType getEdgeType(String id);

	/**
	 * Get a specific variaton of the provided symbol type.
	 *
	 * @param symbolType The symbol type.
	 * @param id The id of the variation.
	 * @return The symbol variation.
	 */
	public SymbolVariant getSymbolVariant(SymbolType symbolType, String id);
        
        /**
         * An OSGi bundle context; the interface does not say which bundle's.
         */
        public BundleContext getContext();
}
