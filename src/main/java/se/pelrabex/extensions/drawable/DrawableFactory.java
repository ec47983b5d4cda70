package se.pelrabex.extensions.drawable;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Service creating the drawables of symbol variants, relation types and
 * model types.
 */
public interface DrawableFactory {

    /**
     * @param variant a symbol variant
     * @return true if this factory creates drawables for the variant
     */
    boolean supportsSymbolVariant(SymbolVariant variant);

    /**
     * @param type a relation type
     * @return true if this factory creates drawables for the type
     */
    boolean supportsEdgeType(EdgeType type);

    /**
     * @param type a model type
     * @return true if this factory creates drawables for the type
     */
    boolean supportsModelType(ModelType type);

    /**
     * @param variant a supported symbol variant
     * @return the drawable of the variant
     */
    Drawable createDrawable(SymbolVariant variant);

    /**
     * @param type a supported relation type
     * @return the drawable of the type
     */
    Drawable createDrawable(EdgeType type);

    /**
     * @param type a supported model type
     * @return the drawable of the type
     */
    Drawable createDrawable(ModelType type);
}
