/*
 * Fallback drawable renderer that outlines in black, on a copy of the target graphics, every shape
 * the drawable marks as a border for the given bounds. It ignores the transform, language, color
 * transformer and override paints and stroke, and it keeps no state.
 */
package se.pelrabex.mt.shell.renderutil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * This class provides the default rendering for drawables which
 * don't have a renderer assigned to them.
 */
public class MissingRendererDrawableRenderer implements DrawableRenderer<Graphics2D> {

    /**
     * Attributes are neither stored nor recognized: setting one does nothing, reading one returns
     * null and hasAttribute reports false.
     */
    public void setAttribute(String name, Object value) throws IllegalArgumentException {
    }

    public Object getAttribute(String name) throws IllegalArgumentException {
        return null;
    }

    @Override
    public void render(Graphics2D target, AffineTransform at,
            Drawable drawable, Rectangle bounds, MTLanguage currentLanguage,
            MTColorTransformer transf, Paint overrideBorderPaint, Stroke overrideBorderStroke, Paint overrideTextPaint) {
        // Drawing on a copy, which is disposed at the end, leaves the caller's color untouched.
        Graphics2D g2 = (Graphics2D) target.create();
        g2.setColor(Color.BLACK);

        for (int i = 0; i < drawable.getShapeCount(bounds); i++) {
            if (drawable.isBorder(i)) {
                Shape shape = drawable.getShape(i, bounds);
                g2.draw(shape);
            }
        }

        g2.dispose();
    }

    public boolean hasAttribute(String name) {
        return false;
    }

    @Override
    public DrawableRenderer<Graphics2D> clone() throws CloneNotSupportedException {
        // Cloning always fails with UnsupportedOperationException rather than the declared
        // exception.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
