package se.pelrabex.extensions.store;

import java.util.Map;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.type.SymbolType;

/**
 * An attribute (field) definition of a repository: its data type, where it
 * is shown and which symbol types and models it is connected to.
 */
public interface MTAttributeType {

    String getUUID();

    String getTitle();

    /**
     * @return the id of the attribute data type, e.g. "se.pelrabex.rich.text"
     */
    String getDataType();

    /**
     * @return the refinement (data type specific settings) in the current
     * language
     */
    String getRefinement();

    /**
     * @param language the language to read
     * @return the refinement in the given language
     */
    String getRefinement(MTLanguage language);

    /**
     * @return the symbol types this attribute is connected to, mapped to the
     * column position of the attribute for that type
     */
    Map<SymbolType, Integer> getConnectedSymbolTypes();

    /**
     * @return the column position of the attribute on models, or null when
     * not connected to models
     */
    Integer getConnectedToModelPosition();

    boolean isConnectedToModels();

    /**
     * @param modelType the model type the attribute is shown in
     * @param type the model or symbol type owning the attribute
     * @return true if the attribute is visible for the type in models of the
     * given model type
     */
    boolean isVisible(ModelType modelType, Type type);

    /**
     * Sets whether the attribute is visible for a type in models of a model
     * type.
     *
     * @param modelType the model type the attribute is shown in
     * @param type the model or symbol type owning the attribute
     * @param visible the new visibility
     */
    void setVisibility(ModelType modelType, Type type, boolean visible);

    /**
     * Stores changes made to the attribute type.
     */
    void save();
}
