/*
 * Stands in for the renderer service of the 2c8 Modeling Tool's maker, for
 * running the program on this machine. It offers two flavors: Java2D graphics
 * (the default) and SVG elements written to an XMLStreamWriter. Its renderers
 * keep the attributes the program sets: "use.shadows" (also named
 * "useShadow"; no shadows are drawn), and for SVG "width" and "height" (of
 * the <svg> root) and "fillImgDirectory" (unused: no fill images are drawn).
 */
package se.pelrabex.mt.renderer;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererFlavor;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTLanguage;

public class StandInRendererService implements RendererService {

    static final Flavor<Graphics2D> GRAPHICS = new Flavor<>("application/x-java-graphics", Graphics2D.class);
    static final Flavor<XMLStreamWriter> SVG = new Flavor<>("image/svg+xml", XMLStreamWriter.class);

    @Override
    public RendererFlavor<Graphics2D> getDefaultFlavor() {
        return GRAPHICS;
    }

    /** The Graphics2D or the SVG flavor, when the target class is or extends theirs; else null. */
    @Override
    @SuppressWarnings("unchecked")
    public <G> RendererFlavor<G> getFlavor(String mimeType, Class<G> targetClass) {
        for (Flavor<?> f : new Flavor<?>[] {GRAPHICS, SVG}) {
            if (f.mimeType.equals(mimeType) && targetClass != null && f.targetClass.isAssignableFrom(targetClass)) {
                return (RendererFlavor<G>) f;
            }
        }
        return null;
    }

    @Override
    public <G> ModelRenderer<G> createModelRenderer(RendererFlavor<G> flavor) {
        return new StandInModelRenderer<>(own(flavor));
    }

    @Override
    public <G> DrawableRenderer<G> createDrawableRenderer(RendererFlavor<G> flavor) {
        return new StandInDrawableRenderer<>(own(flavor));
    }

    private static <G> Flavor<G> own(RendererFlavor<G> flavor) {
        if (flavor instanceof Flavor<G> f) {
            return f;
        }
        throw new IllegalArgumentException("Not a flavor of this renderer service: " + flavor);
    }

    /** A flavor of this service: a mime type and the type of target drawn on. */
    static final class Flavor<G> implements RendererFlavor<G> {
        final String mimeType;
        final Class<G> targetClass;

        private Flavor(String mimeType, Class<G> targetClass) {
            this.mimeType = mimeType;
            this.targetClass = targetClass;
        }

        /**
         * @param size for SVG, the document size, or null to write a single &lt;g&gt;
         */
        Canvas open(G target, Object width, Object height, Dimension size) {
            return target instanceof Graphics2D g ? new Canvas.Java2D(g)
                    : new SvgCanvas((XMLStreamWriter) target, width, height, size);
        }

        @Override
        public String toString() {
            return mimeType + " on " + targetClass.getName();
        }
    }

    /** The flavor and the attributes of a renderer. */
    abstract static class Renderer<G> implements Cloneable {
        private static final Set<String> NAMES = Set.of("use.shadows", "useShadow", "width", "height",
                "fillImgDirectory");

        final Flavor<G> flavor;
        private Map<String, Object> attributes = new HashMap<>(Map.of("use.shadows", Boolean.FALSE));

        Renderer(Flavor<G> flavor) {
            this.flavor = flavor;
        }

        private static String key(String name) {
            if (!NAMES.contains(name)) {
                throw new IllegalArgumentException("Unknown renderer attribute: " + name);
            }
            return "useShadow".equals(name) ? "use.shadows" : name;
        }

        public void setAttribute(String name, Object value) {
            attributes.put(key(name), value);
        }

        public Object getAttribute(String name) {
            return attributes.get(key(name));
        }

        public boolean hasAttribute(String name) {
            return NAMES.contains(name);
        }

        /** A copy with its own attributes. */
        @SuppressWarnings("unchecked")
        Renderer<G> copy() {
            try {
                Renderer<G> c = (Renderer<G>) super.clone();
                c.attributes = new HashMap<>(attributes);
                return c;
            } catch (CloneNotSupportedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** Draws one drawable (icons, previews, the symbol being placed); to SVG as one &lt;g&gt; element. */
    static final class StandInDrawableRenderer<G> extends Renderer<G> implements DrawableRenderer<G> {

        StandInDrawableRenderer(Flavor<G> flavor) {
            super(flavor);
        }

        @Override
        public void render(G target, AffineTransform at, Drawable drawable, Rectangle bounds, MTLanguage language,
                MTColorTransformer transformer, Paint overrideBorderPaint, Stroke overrideBorderStroke,
                Paint overrideTextPaint) {
            if (drawable == null || bounds == null) {
                return;
            }
            Canvas c = flavor.open(target, null, null, null);
            try {
                c.transform(at, null);
                c.drawable(drawable, bounds, language, transformer, overrideBorderPaint, overrideBorderStroke,
                        overrideTextPaint);
            } finally {
                c.close();
            }
        }

        @Override
        public StandInDrawableRenderer<G> clone() {
            return (StandInDrawableRenderer<G>) copy();
        }
    }
}
