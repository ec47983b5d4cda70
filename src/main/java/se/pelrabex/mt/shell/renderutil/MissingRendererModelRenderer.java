/*
 * Placeholder model renderer that draws a localized message in black at the center of the clip
 * bounds, or of a fixed 100 by 100 area when there is no clip. Every setter is a no-op and getClip
 * returns null, so model, selection, colors, languages and clip never change the output.
 */
package se.pelrabex.mt.shell.renderutil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.ResourceBundle;

import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * This class provides the default rendering for models which
 * don't have a renderer assigned to them.
 */
public class MissingRendererModelRenderer implements ModelRenderer<Graphics2D> {

    /**
     * Must contain the key no_renderer_message, or ResourceBundle.getString throws
     * MissingResourceException when rendering.
     */
    private ResourceBundle langBundle;

    public MissingRendererModelRenderer(ResourceBundle langBundle) {
        this.langBundle = langBundle;
    }

    @Override
    public void setAttribute(String name, Object value) throws IllegalArgumentException {
    }

    @Override
    public Object getAttribute(String name) throws IllegalArgumentException {
        return null;
    }

    @Override
    public void setModel(MTCompleteModel model) {
    }

    @Override
    public void setColorScheme(MTColorScheme colorScheme) {
    }

    @Override
    public void setLanguages(Collection languages) {
    }

    @Override
    public void setLayers(Collection layers) {
    }

    @Override
    public void setDecorators(final Collection<ModelDecorator> decorators) {
    }

    /**
     * Selection and insets are ignored, and the same message is drawn as in render.
     */
    @Override
    public void headlessRender(Graphics2D g2,
            Collection<MTCompleteVertex> vertices,
            Collection<MTCompleteEdge> edges,
            Insets insets) {
        render(g2);
    }

    @Override
    public void render(Graphics2D g) {
        final String no_renderer_message = langBundle.getString("no_renderer_message");
        final Graphics2D g2 = (Graphics2D) g.create();

        // Antialiasing is switched off, then the desktop font hints, when the toolkit provides
        // them, are added on top for the text.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        final Object desktopHints = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        if (desktopHints != null) {
            g2.addRenderingHints((RenderingHints) desktopHints);
        }

        final Rectangle2D clipBounds = g2.getClipBounds();
        // Without a clip the area runs from 0,0 to getDimension; text 60 wide and 12 high is then
        // drawn at (50-30, 50-6) = (20,44), the point drawString uses as the start of its
        // baseline.
        final Rectangle2D bounds = clipBounds != null ? clipBounds
                : new Rectangle2D.Double(0, 0, getDimension().getWidth(), getDimension().getHeight());
        final double w = bounds.getWidth(), h = bounds.getHeight();
        final double x = bounds.getX(), y = bounds.getY();
        final double centerX = x + (w / 2.0), centerY = y + (h / 2.0);

        final Rectangle2D textBox = g2.getFontMetrics().getStringBounds(no_renderer_message, g2);

        g2.setColor(Color.BLACK);
        g2.drawString(no_renderer_message, (int) (centerX - (textBox.getWidth() / 2.0)), (int) (centerY - (textBox.getHeight() / 2.0)));

        g2.dispose();
    }

    @Override
    public Dimension getDimension() {
        // A fixed size, whatever the model.
        return new Dimension(100, 100);
    }

    @Override
    public void setBackgroundColor(Color backgroundColor) {
    }

    @Override
    public ModelRenderer<Graphics2D> clone() throws CloneNotSupportedException {
        // Cloning always fails with UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setClip(Shape clip) {
    }

    @Override
    public Shape getClip() {
        return null;
    }
}
