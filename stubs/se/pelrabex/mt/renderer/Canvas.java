/*
 * Stands in for the drawing code of the 2c8 Modeling Tool maker's renderer,
 * for running the program on this machine. It draws a drawable's shapes (fill,
 * outline, text) and word-wrapped, centred texts through a few
 * primitives, which Java2D graphics (here) and SVG output (SvgCanvas) provide.
 */
package se.pelrabex.mt.renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.Drawable.PaintMode;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTLanguage;

abstract class Canvas {

    static final Font DEFAULT_FONT = new Font("Dialog", Font.PLAIN, 11);

    abstract void fill(Shape shape, Paint paint);

    abstract void draw(Shape shape, Paint paint, Stroke stroke);

    /** Draws one line of text with its baseline starting at (x, y). */
    abstract void text(String text, Font font, Paint paint, double x, double y);

    abstract FontMetrics metrics(Font font);

    /** Transforms and/or clips (either may be null) all that is drawn after, until close. */
    abstract void transform(AffineTransform at, Shape clip);

    /** Finishes the output. */
    abstract void close();

    /**
     * Draws a drawable in its bounds. The border paint and stroke, when not
     * null, replace the drawable's own on its border shapes, the text paint
     * its text paints; the transformer changes the transformable colours.
     * Fill images and shadows are not drawn.
     */
    void drawable(Drawable d, Rectangle b, MTLanguage language, MTColorTransformer t, Paint borderPaint,
            Stroke borderStroke, Paint textPaint) {
        for (int i = 0, count = d.getShapeCount(b); i < count; i++) {
            Shape s = d.getShape(i, b);
            if (s == null) {
                continue;
            }
            Paint fill = paint(d, PaintMode.FILL, i, b, t);
            if (fill != null) {
                fill(s, fill);
            }
            boolean border = d.isBorder(i);
            Paint stroke = border && borderPaint != null ? borderPaint : paint(d, PaintMode.STROKE, i, b, t);
            Stroke st = border && borderStroke != null ? borderStroke : d.getStroke(i);
            if (stroke != null) {
                draw(s, stroke, st != null ? st : new BasicStroke(1f));
            }
            if (d.hasText(i)) {
                Paint tp = textPaint != null ? textPaint : paint(d, PaintMode.TEXT, i, b, t);
                text(d.getText(i, language), d.getTextFont(i), tp != null ? tp : Color.BLACK, s.getBounds2D());
            }
        }
    }

    private static Paint paint(Drawable d, PaintMode mode, int i, Rectangle b, MTColorTransformer t) {
        Paint p = d.getPaint(mode, i, b);
        if (p instanceof Color c && t != null && d.isPaintTransformable(mode, i)) {
            Color transformed = t.transformColor(c);
            return transformed != null ? transformed : c;
        }
        return p;
    }

    /** Draws a text word-wrapped to the box's width, each line centred, the block centred vertically. */
    void text(String text, Font font, Paint paint, Rectangle2D box) {
        if (text == null || text.isBlank() || box == null) {
            return;
        }
        Font f = font != null ? font : DEFAULT_FONT;
        FontMetrics fm = metrics(f);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\r?\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.trim().split("\\s+")) {
                if (line.length() > 0 && fm.stringWidth(line + " " + word) > box.getWidth()) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                line.append(line.length() > 0 ? " " : "").append(word);
            }
            lines.add(line.toString());
        }
        double y = box.getY() + (box.getHeight() - lines.size() * fm.getHeight()) / 2 + fm.getAscent();
        for (String line : lines) {
            text(line, f, paint, box.getX() + (box.getWidth() - fm.stringWidth(line)) / 2, y);
            y += fm.getHeight();
        }
    }

    /** Draws on a copy of the caller's Graphics2D, leaving its state as it was. */
    static final class Java2D extends Canvas {

        private final Graphics2D g;

        Java2D(Graphics2D g) {
            this.g = (Graphics2D) g.create();
        }

        @Override
        void fill(Shape shape, Paint paint) {
            g.setPaint(paint);
            g.fill(shape);
        }

        @Override
        void draw(Shape shape, Paint paint, Stroke stroke) {
            g.setPaint(paint);
            g.setStroke(stroke);
            g.draw(shape);
        }

        @Override
        void text(String text, Font font, Paint paint, double x, double y) {
            g.setFont(font);
            g.setPaint(paint);
            g.drawString(text, (float) x, (float) y);
        }

        @Override
        FontMetrics metrics(Font font) {
            return g.getFontMetrics(font);
        }

        @Override
        void transform(AffineTransform at, Shape clip) {
            if (at != null) {
                g.transform(at);
            }
            if (clip != null) {
                g.clip(clip);
            }
        }

        @Override
        void close() {
            g.dispose();
        }
    }
}
