package se.pelrabex.extensions.renderer;

import java.awt.Graphics2D;

/**
 * Service creating renderers for models and drawables.
 */
public interface RendererService {

    /**
     * @return the flavor rendering to Java2D graphics
     */
    RendererFlavor<Graphics2D> getDefaultFlavor();

    /**
     * @param mimeType the mime type of the output, e.g.
     * "application/x-java-graphics" or "image/svg+xml"
     * @param targetClass the type of the rendering target
     * @return the flavor, or null if none is offered
     */
    <G> RendererFlavor<G> getFlavor(String mimeType, Class<G> targetClass);

    /**
     * @param flavor a flavor of this service
     * @return a new model renderer
     */
    <G> ModelRenderer<G> createModelRenderer(RendererFlavor<G> flavor);

    /**
     * @param flavor a flavor of this service
     * @return a new drawable renderer
     */
    <G> DrawableRenderer<G> createDrawableRenderer(RendererFlavor<G> flavor);
}
