package se.pelrabex.extensions.type;

import java.util.List;
import java.util.Locale;

/**
 * A family of model types sharing their symbol and relation types.
 */
public interface ModelFamily {

    /**
     * @return the extension defining this family
     */
    ModelExtension definedBy();

    /**
     * @return the unique id of the family
     */
    String getID();

    /**
     * @return the display name of the family
     */
    String getName();

    /**
     * @param locale the locale of the name
     * @return the display name in the given locale
     */
    String getName(Locale locale);

    /**
     * @return the model types of the family
     */
    List<ModelType> getModelTypes();

    /**
     * @return the symbol types of the family
     */
    List<SymbolType> getSymbolTypes();

    /**
     * @return the relation types of the family
     */
    List<EdgeType> getEdgeTypes();

    /**
     * @param t a model type
     * @return true if the type was added
     */
    boolean addModelType(ModelType t);

    /**
     * @param t a model type
     * @return true if the type was removed
     */
    boolean removeModelType(ModelType t);

    /**
     * @param t a symbol type
     * @return true if the type was added
     */
    boolean addSymbolType(SymbolType t);

    /**
     * @param t a symbol type
     * @return true if the type was removed
     */
    boolean removeSymbolType(SymbolType t);

    /**
     * @param t a relation type
     * @return true if the type was added
     */
    boolean addEdgeType(EdgeType t);

    /**
     * @param t a relation type
     * @return true if the type was removed
     */
    boolean removeEdgeType(EdgeType t);
}
