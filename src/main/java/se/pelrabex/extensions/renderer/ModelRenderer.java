package se.pelrabex.extensions.renderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Shape;
import java.util.Collection;

import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Renders a whole model, or parts of it, to a target.
 *
 * @param <G> the type of the rendering target
 */
public interface ModelRenderer<G> {

    /**
     * @param model the model to render
     */
    void setModel(MTCompleteModel model);

    /**
     * @param layers the layers to render
     */
    void setLayers(Collection<MTCompleteLayer> layers);

    /**
     * @param languages the languages whose texts are rendered
     */
    void setLanguages(Collection<MTLanguage> languages);

    /**
     * @param colorScheme the color scheme to render with
     */
    void setColorScheme(MTColorScheme colorScheme);

    /**
     * @param decorators the decorators painted on top of the model
     */
    void setDecorators(Collection<ModelDecorator> decorators);

    /**
     * Sets a rendering attribute, for example "use.shadows".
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
     * @param color the background color, or null for a transparent background
     */
    void setBackgroundColor(Color color);

    /**
     * @param clip the area to render, or null to render everything
     */
    void setClip(Shape clip);

    /**
     * @return the area rendered, or null if everything is rendered
     */
    Shape getClip();

    /**
     * @return the size of the rendered model
     */
    Dimension getDimension();

    /**
     * Renders the model.
     *
     * @param target the rendering target
     */
    void render(G target);

    /**
     * Renders some symbols and relations of the model where they are in the
     * model, on the background colour when one is set; the caller moves the
     * target so that they start at the insets.
     *
     * @param target the rendering target
     * @param vertices the symbols to render
     * @param edges the relations to render
     * @param insets the margin around the rendered parts
     */
    void headlessRender(G target, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges,
            Insets insets);

    /**
     * @return an independent copy of this renderer
     * @throws CloneNotSupportedException if the renderer cannot be copied
     */
    ModelRenderer<G> clone() throws CloneNotSupportedException;
}
