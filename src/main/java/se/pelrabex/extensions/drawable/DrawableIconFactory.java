package se.pelrabex.extensions.drawable;

import java.awt.Dimension;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Service creating icons that paint drawables.
 */
public interface DrawableIconFactory {

    /**
     * @param drawable the drawable to paint
     * @param size the size of the icon
     * @return the icon
     */
    Icon createDrawableIcon(Drawable drawable, Dimension size);

    /**
     * @param drawable the drawable to paint
     * @param size the size of the icon
     * @param defaultSize the natural size of the drawable, used to keep its
     * proportions
     * @return the icon
     */
    Icon createDrawableIcon(Drawable drawable, Dimension size, Dimension defaultSize);

    /**
     * @param variant the symbol variant whose drawable is painted
     * @param size the size of the icon
     * @return the icon
     */
    Icon createDrawableIcon(SymbolVariant variant, Dimension size);

    /**
     * @param variant the symbol variant whose drawable is painted
     * @param size the size of the icon
     * @param transformer the color transformer applied when painting
     * @return the icon
     */
    Icon createDrawableIcon(SymbolVariant variant, Dimension size, MTColorTransformer transformer);

    /**
     * @param type the relation type whose drawable is painted
     * @param size the size of the icon
     * @return the icon
     */
    Icon createDrawableIcon(EdgeType type, Dimension size);

    /**
     * @param type the model type whose drawable is painted
     * @param size the size of the icon
     * @return the icon
     */
    Icon createDrawableIcon(ModelType type, Dimension size);
}
