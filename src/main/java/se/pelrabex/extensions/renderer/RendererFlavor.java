package se.pelrabex.extensions.renderer;

/**
 * Identifies a kind of rendering target offered by a {@link RendererService},
 * for example Java2D graphics or an SVG document writer.
 *
 * @param <G> the type of the rendering target
 */
public interface RendererFlavor<G> {
}
