package se.pelrabex.extensions.renderer;

import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.ModelType;

/**
 * Paints extra drawables on top of the symbols and relations of a model.
 */
public interface ModelDecorator {

    /**
     * @return the unique id of this decorator
     */
    UUID getUUID();

    /**
     * @return the display name of this decorator
     */
    String getName();

    /**
     * @return the icon of this decorator, may be null
     */
    Icon getIcon();

    /**
     * @return true if the user may switch the decorator off
     */
    boolean isHideable();

    /**
     * @param type a model type
     * @return true if the decorator applies to models of the type; all types
     * by default
     */
    default boolean isEnabled(ModelType type) {
        return true;
    }

    /**
     * @param edge a relation
     * @return the drawable painted on the relation, or null
     */
    Drawable getDrawable(MTCompleteEdge edge);

    /**
     * @param vertex a symbol
     * @return the drawable painted on the symbol, or null
     */
    Drawable getDrawable(MTCompleteVertex vertex);
}
