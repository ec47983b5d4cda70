/*
 * Paints a preview of one symbol, edge or decorated drawable in the colors of the current color
 * scheme. Each update overload stores one subject, clears the other two and repaints, so
 * paintComponent finds at most one non-null subject and dispatches to the matching render method.
 * Those methods get a Drawable from the first DrawableFactory service that supports the subject,
 * or use the decorated drawable's own. They fit it into the panel and take colors and strokes from
 * the scheme unless the decorated drawable supplies its own. The result goes to a lazily created
 * DrawableRenderer, and a label is then drawn in the color given by the scheme's label
 * transformer.
 */
package se.pelrabex.mt.colors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A GUI component for previewing components rendered using a
 * {@link MTColorScheme} instance.
 */
public class ColorTransformerPreview extends JPanel {

    /**
     * Source of transformers, border colors, strokes and label colors for every render; it is not
     * null-checked, so it must be set before a subject is painted.
     */
    private MTColorScheme colorScheme;
    /**
     * Together with edgeType and drawable, this is the current subject; the update methods keep at
     * most one of the three non-null.
     */
    private SymbolVariant variant;
    private EdgeType edgeType;
    private DecoratedDrawable drawable;
    /**
     * Cached after the first successful lookup in getRenderer.
     */
    private DrawableRenderer renderer;

    /**
     * Symbols whose bounds are at least this wide and at least MIN_HEIGHT_FOR_LABEL_INSIDE tall
     * get their label drawn inside; smaller ones get it below.
     */
    private static final int MIN_WIDTH_FOR_LABEL_INSIDE = 65;
    private static final int MIN_HEIGHT_FOR_LABEL_INSIDE = 20;

    /**
     * Starts with no subject, so the panel paints only its background until an update call.
     */
    public ColorTransformerPreview(MTColorScheme colorScheme) {
        this.colorScheme = colorScheme;
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_BORDER_COLOR));
    }

    /**
     * Sets a new active color scheme and updates the preview.
     * 
     * @param colorScheme
     *            The new color scheme.
     */
    public void setColorScheme(MTColorScheme colorScheme) {
        // Only the scheme is swapped; the current subject and cached renderer are kept, and the
        // repaint redraws the subject in the new colors.
        this.colorScheme = colorScheme;
        repaint();
    }

    /**
     * Updates the preview to show a {@link DecoratedDrawable} shape.
     * 
     * @param drawable
     *            A decorated drawable.
     */
    public void update(DecoratedDrawable drawable) {
        this.edgeType = null;
        this.variant = null;
        this.drawable = drawable;
        repaint();
    }

    /**
     * Updates the preview to show a {@link SymbolVariant} symbol.
     * 
     * @param variant
     *            A symbol variant.
     */
    public void update(SymbolVariant variant) {
        this.edgeType = null;
        this.drawable = null;
        this.variant = variant;
        repaint();
    }

    /**
     * Updates the preview to show an {@link EdgeType} edge.
     * 
     * @param edgeType
     *            An edge type.
     */
    public void update(EdgeType edgeType) {
        this.variant = null;
        this.drawable = null;
        this.edgeType = edgeType;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Fill the background of the clip area.
        Rectangle clip = g.getClipBounds();
        g.setColor(getBackground());
        g.fillRect(clip.x, clip.y, clip.width, clip.height);

        // Checked in this order, although the update methods leave only one subject set at a time.
        if (variant != null) {
            renderSymbol((Graphics2D) g);
        } else if (edgeType != null) {
            renderEdge((Graphics2D) g);
        } else if (drawable != null) {
            renderDrawable((Graphics2D) g);
        }
    }

    private void renderDrawable(Graphics2D g2) {
        DrawableRenderer r = getRenderer();
        if (r != null) {
            // Works on a copy so that font, color and other settings changed while rendering do
            // not carry over to the caller's graphics context.
            g2 = (Graphics2D) g2.create();
            Color strokeColor = drawable.getStrokeColor();
            BasicStroke stroke = drawable.getStroke();

            // A decorated drawable built for a symbol carries a variant and a dimension; one built
            // for an edge carries an edge type instead.
            if (drawable.getVariant() != null) {
                Dimension dim = drawable.getDimension();
                // Leaves a 10-pixel margin on each side.
                int w = getWidth() - 20;
                int h = getHeight() - 20;
                // Example: a 200x100 dimension in a 120x80 panel gives w=100 and h=60; 200/100 =
                // 2.0 exceeds 100/60, so scale = 0.5, the shape becomes 100x50 and it is placed at
                // (10, 15) to center it.
                double scale = scaleToFit(dim.width, dim.height, w, h);
                dim = new Dimension((int) (dim.width * scale), (int) (dim.height * scale));

                Rectangle bounds = new Rectangle((getWidth() - dim.width) / 2, (getHeight() - dim.height) / 2, dim.width, dim.height);
                MTLanguage language = ExtensionFramework.getStore().getCurrentLanguage();
                MTColorTransformer transf = colorScheme.getTransformer(drawable.getVariant());

                // The decorated drawable's own color and stroke take precedence; the scheme's
                // values for its variant are fallbacks.
                if (strokeColor == null) {
                    strokeColor = colorScheme.getBorderColor(drawable.getVariant());
                }
                if (stroke == null) {
                    stroke = colorScheme.getBorderStroke(drawable.getVariant());
                }

                r.render(g2, null, drawable.getDrawable(), bounds, language, transf, strokeColor, stroke, null);

                // The label goes inside the shape or, if the shape is small, into a strip below
                // it.
                bounds = getTextBounds(bounds);
                drawText(g2, bounds, drawable.getText(), colorScheme.getLabelTransformer(drawable.getVariant()));

            } else if (drawable.getEdgeType() != null) {
                // A 40-pixel band centered vertically, with a 50-pixel margin on the left and
                // right.
                Rectangle bounds = new Rectangle(50, (getHeight() - 40) / 2, getWidth() - 100, 40);
                MTLanguage language = ExtensionFramework.getStore().getCurrentLanguage();

                if (strokeColor == null) {
                    strokeColor = colorScheme.getStrokeColor(drawable.getEdgeType());
                }
                if (stroke == null) {
                    stroke = colorScheme.getStroke(drawable.getEdgeType());
                }

                // With a stroke color, this transformer maps every color to that color so the
                // whole edge is drawn in it; without one, null is passed to the renderer.
                MTColorTransformer tr = null;
                if (strokeColor != null) {
                    final Color c = strokeColor;
                    tr = new MTColorTransformer() {

                        public Type getType() {
                            return Type.SOLID_COLOR;
                        }

                        @Override
                        public Color getBaseColor() {
                            return c;
                        }

                        @Override
                        public Color transformColor(Color paint) {
                            return c;
                        }
                    };
                }

                // Unlike the symbol path, no label is drawn for a decorated edge.
                r.render(g2, null, drawable.getDrawable(), bounds, language, tr, strokeColor, stroke, null);
            }

        }
    }

    private void renderSymbol(Graphics2D g2) {
        DrawableRenderer r = getRenderer();
        if (r != null) {
            g2 = (Graphics2D) g2.create();
            // The drawable comes from the first factory that supports the variant; its default
            // size is scaled down to fit, as in renderDrawable.
            Drawable d = getDrawable(variant);
            Dimension dim = variant.getDefaultSize();
            int w = getWidth() - 20;
            int h = getHeight() - 20;
            double scale = scaleToFit(dim.width, dim.height, w, h);
            dim = new Dimension((int) (dim.width * scale), (int) (dim.height * scale));
            Rectangle bounds = new Rectangle((getWidth() - dim.width) / 2, (getHeight() - dim.height) / 2, dim.width, dim.height);
            MTLanguage language = ExtensionFramework.getStore().getCurrentLanguage();
            MTColorTransformer transf = colorScheme.getTransformer(variant);
            Color borderColor = colorScheme.getBorderColor(variant);
            BasicStroke stroke = colorScheme.getBorderStroke(variant);

            r.render(g2, null, d, bounds, language, transf, borderColor, stroke, null);

            bounds = getTextBounds(bounds);
            drawText(g2, bounds, variant.getName(), colorScheme.getLabelTransformer(variant));
        }
    }

    private void renderEdge(Graphics2D g2) {
        DrawableRenderer r = getRenderer();
        if (r != null) {
            Drawable d = getDrawable(edgeType);
            // A 40-pixel band centered vertically with a 10-pixel margin, narrower than the
            // decorated edge path's margins.
            Rectangle bounds = new Rectangle(10, (getHeight() - 40) / 2, getWidth() - 20, 40);
            MTLanguage language = ExtensionFramework.getStore().getCurrentLanguage();
            Color strokeColor = colorScheme.getStrokeColor(edgeType);
            Stroke stroke = colorScheme.getStroke(edgeType);

            // The same solid-color transformer as in renderDrawable: every input color becomes the
            // scheme's stroke color for this edge type.
            MTColorTransformer tr = null;
            if (strokeColor != null) {
                final Color c = strokeColor;
                tr = new MTColorTransformer() {

                    public Type getType() {
                        return Type.SOLID_COLOR;
                    }

                    @Override
                    public Color getBaseColor() {
                        return c;
                    }

                    @Override
                    public Color transformColor(Color paint) {
                        return c;
                    }
                };
            }

            r.render(g2, null, d, bounds, language, tr, strokeColor, stroke, null);

            // The label strip is the 20 pixels directly beneath the edge band; in a 100-pixel-high
            // panel the band spans y 30 to 70 and the label 70 to 90.
            bounds = new Rectangle(bounds.x, bounds.y + 40, bounds.width, 20);
            drawText(g2, bounds, edgeType.getName(), colorScheme.getLabelTransformer(edgeType));
        }
    }

    /**
     * Factories are tried in the order ExtensionFramework returns them and the first supporting
     * one wins; the result is null when none supports the variant.
     */
    private Drawable getDrawable(SymbolVariant variant) {
        for (DrawableFactory factory : ExtensionFramework.getServices(DrawableFactory.class)) {
            if (factory.supportsSymbolVariant(variant)) {
                return factory.createDrawable(variant);
            }
        }
        return null;
    }

    /**
     * The same first-match lookup, for edge types.
     */
    private Drawable getDrawable(EdgeType type) {
        for (DrawableFactory factory : ExtensionFramework.getServices(DrawableFactory.class)) {
            if (factory.supportsEdgeType(type)) {
                return factory.createDrawable(type);
            }
        }
        return null;
    }

    /**
     * A missing RendererService leaves the field null, so the lookup is retried on each paint that
     * has a subject, and the render methods then draw nothing but the background.
     */
    private DrawableRenderer getRenderer() {
        if (renderer == null) {
            RendererService svc = ExtensionFramework.getService(RendererService.class);
            renderer = svc != null ? svc.createDrawableRenderer(svc.getDefaultFlavor()) : null;
        }
        return renderer;
    }

    /**
     * Centers one line of text in textBounds using an 11-point plain font. The transformer must
     * not be null, since its base color is passed through transformColor to get the text color.
     */
    private void drawText(Graphics2D g2, Rectangle textBounds, String text, MTColorTransformer transf) {
        Font font = new Font("Arial", Font.PLAIN, 11);
        g2.setFont(font);
        FontMetrics fm = g2.getFontMetrics();
        int textWidth = fm.stringWidth(text);
        int textHeight = fm.getHeight();

        int x = textBounds.x + (textBounds.width - textWidth) / 2;
        // Baseline example: with a bounds height of 20, a font height of 13 and a descent of 3,
        // the baseline sits 15 pixels below the top, roughly centering the line vertically.
        int y = textBounds.y + (textBounds.height + textHeight - fm.getDescent()) / 2;
        g2.setColor(transf.transformColor(transf.getBaseColor()));
        g2.drawString(text, x, y);
    }

    /**
     * Returns a copy of the symbol bounds when the symbol is at least 65x20. Otherwise it returns
     * a 20-pixel strip directly below the symbol, starting at x = 0 and spanning the full panel
     * width.
     */
    private Rectangle getTextBounds(Rectangle symbolBounds) {
        Rectangle bounds = new Rectangle(symbolBounds);
        if (bounds.width >= MIN_WIDTH_FOR_LABEL_INSIDE && bounds.height >= MIN_HEIGHT_FOR_LABEL_INSIDE) {
            return bounds;

        } else {
            return new Rectangle(0, bounds.y + bounds.height, getWidth(), 20);
        }
    }

    /**
     * Returns 1.0 when the shape already fits, so shapes are only scaled down, never up. Otherwise
     * it takes the ratio from the tighter dimension, so the other dimension fits as well.
     */
    private double scaleToFit(int w, int h, int bW, int bH) {
        if (w <= bW && h <= bH) {
            return 1.0;
        }

        if ((double) w / bW > (double) h / bH) { // Image is relatively wider than the bounds,
                                                  // scale horizontally
            return scaleToFit(w, bW);
        } else { // Otherwise scale vertically
            return scaleToFit(h, bH);
        }
    }

    /**
     * Ratio of available to actual size; for example, 100 available for 200 gives 0.5.
     */
    private double scaleToFit(int a, int bA) {
        return (double) bA / (double) a;
    }

    /**
     * A wrapper for a simple drawable or drawable-like shape.
     */
    public static class DecoratedDrawable {

        private final Drawable drawable;
        private final BasicStroke border;
        private final Color borderColor;
        private final SymbolVariant variant;
        private final EdgeType edgeType;
        private final Dimension dimension;
        private final String text;

        /**
         * Symbol form: holds a variant and its size, and no edge type.
         */
        public DecoratedDrawable(Drawable drawable, BasicStroke border, Color borderColor, SymbolVariant variant, Dimension bounds, String text) {
            this.drawable = drawable;
            this.border = border;
            this.borderColor = borderColor;
            this.variant = variant;
            this.edgeType = null;
            this.dimension = bounds;
            this.text = text;
        }

        /**
         * Edge form: holds an edge type, with no variant and no dimension; the stroke and color
         * parameters fill the same fields as the symbol form's border values.
         */
        public DecoratedDrawable(Drawable drawable, BasicStroke stroke, Color strokeColor, EdgeType edgeType, String text) {
            this.drawable = drawable;
            this.border = stroke;
            this.borderColor = strokeColor;
            this.variant = null;
            this.edgeType = edgeType;
            this.dimension = null;
            this.text = text;
        }

        public BasicStroke getStroke() {
            return border;
        }

        public Color getStrokeColor() {
            return borderColor;
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public SymbolVariant getVariant() {
            return variant;
        }

        public EdgeType getEdgeType() {
            return edgeType;
        }

        /**
         * Returns a copy so callers cannot change the stored size; only the symbol form has a
         * dimension to copy.
         */
        public Dimension getDimension() {
            return new Dimension(dimension);
        }

        /**
         * Falls back to the variant's name when no text was given; that fallback needs the symbol
         * form, since the edge form has no variant.
         */
        public String getText() {
            return text == null ? variant.getName() : text;
        }

    }

}
