/*
 * Stands in for the SVG output of the 2c8 Modeling Tool maker's renderer, for
 * running the program on this machine. It writes what is drawn as plain SVG
 * elements (rect, path, text, g) to an XMLStreamWriter: a whole
 * document with its <svg> root, or a single <g> element to put into another.
 */
package se.pelrabex.mt.renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

final class SvgCanvas extends Canvas {

    private static final AtomicInteger CLIP_IDS = new AtomicInteger();
    private static final Graphics2D SCRATCH = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

    /** Writing to the XMLStreamWriter, which may throw. */
    private interface Xml {
        void write() throws XMLStreamException;
    }

    private final XMLStreamWriter w;
    /** How many groups transform opened. */
    private int opened;
    private final boolean document;

    /**
     * @param width the svg width attribute, e.g. "812px"; the size's width when null
     * @param height the svg height attribute; the size's height when null
     * @param size the document size, or null to write a single &lt;g&gt; instead of a document
     */
    SvgCanvas(XMLStreamWriter w, Object width, Object height, Dimension size) {
        this.w = w;
        this.document = size != null;
        xml(() -> {
            if (size == null) {
                w.writeStartElement("g");
                return;
            }
            w.writeStartDocument("UTF-8", "1.0");
            w.writeStartElement("svg");
            w.writeDefaultNamespace("http://www.w3.org/2000/svg");
            w.writeAttribute("width", width != null ? width.toString() : Integer.toString(size.width));
            w.writeAttribute("height", height != null ? height.toString() : Integer.toString(size.height));
            w.writeAttribute("viewBox", "0 0 " + number(width, size.width) + " " + number(height, size.height));
        });
    }

    private static void xml(Xml x) {
        try {
            x.write();
        } catch (XMLStreamException ex) {
            throw new IllegalStateException("The SVG could not be written", ex);
        }
    }

    @Override
    void fill(Shape shape, Paint paint) {
        xml(() -> {
            shape(shape);
            paint("fill", paint);
        });
    }

    @Override
    void draw(Shape shape, Paint paint, Stroke stroke) {
        if (!(stroke instanceof BasicStroke bs)) {
            fill(stroke.createStrokedShape(shape), paint);
            return;
        }
        xml(() -> {
            shape(shape);
            w.writeAttribute("fill", "none");
            paint("stroke", paint);
            w.writeAttribute("stroke-width", num(bs.getLineWidth()));
            w.writeAttribute("stroke-linecap", new String[] {"butt", "round", "square"}[bs.getEndCap()]);
            w.writeAttribute("stroke-linejoin", new String[] {"miter", "round", "bevel"}[bs.getLineJoin()]);
            if (bs.getDashArray() != null) {
                StringBuilder dashes = new StringBuilder();
                for (float dash : bs.getDashArray()) {
                    dashes.append(dashes.length() > 0 ? " " : "").append(num(dash));
                }
                w.writeAttribute("stroke-dasharray", dashes.toString());
            }
        });
    }

    @Override
    void text(String text, Font font, Paint paint, double x, double y) {
        xml(() -> {
            w.writeStartElement("text");
            w.writeAttribute("x", num(x));
            w.writeAttribute("y", num(y));
            w.writeAttribute("font-family", family(font));
            w.writeAttribute("font-size", num(font.getSize2D()));
            w.writeAttribute("font-weight", font.isBold() ? "bold" : "normal");
            w.writeAttribute("font-style", font.isItalic() ? "italic" : "normal");
            paint("fill", paint);
            w.writeCharacters(text);
            w.writeEndElement();
        });
    }

    /**
     * The font's family; Java's logical fonts (Dialog, SansSerif, Serif, Monospaced, DialogInput), which
     * SVG viewers do not know, followed by the generic family they stand for.
     */
    private static String family(Font font) {
        String family = font.getFamily();
        return switch (family) {
            case Font.DIALOG, Font.SANS_SERIF -> family + ", sans-serif";
            case Font.SERIF -> family + ", serif";
            case Font.MONOSPACED, Font.DIALOG_INPUT -> family + ", monospace";
            default -> family;
        };
    }

    @Override
    FontMetrics metrics(Font font) {
        synchronized (SCRATCH) {
            return SCRATCH.getFontMetrics(font);
        }
    }

    /** Opens a &lt;g transform="matrix(...)"&gt; and, inside it, a &lt;g clip-path="..."&gt;. */
    @Override
    void transform(AffineTransform at, Shape clip) {
        xml(() -> {
            if (at != null && !at.isIdentity()) {
                double[] m = new double[6];
                at.getMatrix(m);
                w.writeStartElement("g");
                w.writeAttribute("transform", "matrix(" + num(m[0]) + " " + num(m[1]) + " " + num(m[2]) + " "
                        + num(m[3]) + " " + num(m[4]) + " " + num(m[5]) + ")");
                opened++;
            }
            if (clip != null) {
                String id = "clip" + CLIP_IDS.incrementAndGet();
                w.writeStartElement("clipPath");
                w.writeAttribute("id", id);
                shape(clip);
                w.writeEndElement();
                w.writeStartElement("g");
                w.writeAttribute("clip-path", "url(#" + id + ")");
                opened++;
            }
        });
    }

    /** Ends the groups opened, the root element (svg or g) and, for a document, the document. */
    @Override
    void close() {
        xml(() -> {
            for (; opened >= 0; opened--) {
                w.writeEndElement();
            }
            if (document) {
                w.writeEndDocument();
            }
        });
    }

    /** Writes an empty rect or path element with the shape's geometry; its paint attributes follow. */
    private void shape(Shape s) throws XMLStreamException {
        if (s instanceof Rectangle2D r) {
            w.writeEmptyElement("rect");
            w.writeAttribute("x", num(r.getX()));
            w.writeAttribute("y", num(r.getY()));
            w.writeAttribute("width", num(r.getWidth()));
            w.writeAttribute("height", num(r.getHeight()));
            return;
        }
        StringBuilder d = new StringBuilder();
        double[] c = new double[6];
        PathIterator it = s.getPathIterator(null);
        boolean evenOdd = it.getWindingRule() == PathIterator.WIND_EVEN_ODD;
        for (; !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            d.append(d.length() > 0 ? " " : "").append("MLQCZ".charAt(type));
            for (int i = 0; i < new int[] {2, 2, 4, 6, 0}[type]; i++) {
                d.append(i == 0 ? "" : " ").append(num(c[i]));
            }
        }
        w.writeEmptyElement("path");
        w.writeAttribute("d", d.toString());
        if (evenOdd) {
            w.writeAttribute("fill-rule", "evenodd");
        }
    }

    /** Writes a paint as a #rrggbb colour and opacity; a gradient as its first colour. */
    private void paint(String attribute, Paint paint) throws XMLStreamException {
        Color c = paint instanceof Color color ? color
                : paint instanceof MultipleGradientPaint g ? g.getColors()[0] : Color.GRAY;
        w.writeAttribute(attribute, String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue()));
        if (c.getAlpha() < 255) {
            w.writeAttribute(attribute + "-opacity", num(c.getAlpha() / 255.0));
        }
    }

    /** The number in a length such as "812.5px", or the fallback. */
    private static String number(Object length, int fallback) {
        try {
            return num(Double.parseDouble(String.valueOf(length).trim().replaceAll("[^0-9.].*$", "")));
        } catch (NumberFormatException ex) {
            return Integer.toString(fallback);
        }
    }

    private static String num(double v) {
        return BigDecimal.valueOf(Math.round(v * 100) / 100.0).stripTrailingZeros().toPlainString();
    }
}
