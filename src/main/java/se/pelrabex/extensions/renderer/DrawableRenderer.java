package se.pelrabex.extensions.renderer;

import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Renders single drawables to a target.
 *
 * @param <G> the type of the rendering target
 */
public interface DrawableRenderer<G> {

    /**
     * Renders a drawable.
     *
     * @param target the rendering target
     * @param at transform applied to the drawable, or null
     * @param drawable the drawable
     * @param bounds the bounding box the drawable is laid out in
     * @param language the language of the texts
     * @param transformer the color transformer, or null
     * @param overrideBorderPaint paint used for the border instead of the
     * drawable's own, or null
     * @param overrideBorderStroke stroke used for the border instead of the
     * drawable's own, or null
     * @param overrideTextPaint paint used for texts instead of the drawable's
     * own, or null
     */
    void render(G target, AffineTransform at, Drawable drawable, Rectangle bounds, MTLanguage language,
            MTColorTransformer transformer, Paint overrideBorderPaint, Stroke overrideBorderStroke,
            Paint overrideTextPaint);

    /**
     * Sets a rendering attribute.
     *
     * @param name the attribute name
     * @param value the value
     * @throws IllegalArgumentException if the attribute is not known
     */
    void setAttribute(String name, Object value);

    /**
     * @param name the attribute name
     * @return the value of the attribute
     * @throws IllegalArgumentException if the attribute is not known
     */
    Object getAttribute(String name);

    /**
     * @param name the attribute name
     * @return true if the renderer knows the attribute
     */
    boolean hasAttribute(String name);

    /**
     * @return an independent copy of this renderer
     * @throws CloneNotSupportedException if the renderer cannot be copied
     */
    DrawableRenderer<G> clone() throws CloneNotSupportedException;
}
