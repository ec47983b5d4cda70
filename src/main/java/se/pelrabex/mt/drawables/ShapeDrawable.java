package se.pelrabex.mt.drawables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * A drawable of one plain shape laid out in the bounds, or of a line with an
 * arrow head. Shape 0 is the outline and the border; the line's arrow head is
 * shape 1. The drawable has no text: a symbol's name is its vertex label.
 */
class ShapeDrawable implements Drawable {

    /**
     * The shapes a drawable can have.
     */
    enum Kind {
        /** No shapes; the outline is the bounds. */
        NONE,
        RECTANGLE,
        /** A rectangle with rounded corners. */
        ROUNDED,
        ELLIPSE,
        DIAMOND,
        /** A horizontal line through the middle with an arrow head at the right end. */
        LINE
    }

    private static final Font FONT = new Font("Dialog", Font.PLAIN, 12);
    private static final double MAX_ARROW_HEAD = 10;

    private final String id;
    private final Kind kind;
    private final Color fill;
    private final Color border;
    private final Stroke stroke;

    /**
     * @param fill the fill colour, or null for none
     * @param border the border colour, or null for none
     * @param borderWidth the width of the border
     */
    ShapeDrawable(String id, Kind kind, Color fill, Color border, float borderWidth) {
        this.id = id;
        this.kind = kind;
        this.fill = fill;
        this.border = border;
        this.stroke = new BasicStroke(borderWidth);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getShapeCount(Rectangle bounds) {
        return switch (kind) {
            case NONE -> 0;
            case LINE -> 2;
            default -> 1;
        };
    }

    @Override
    public Shape getShape(int shapeNo, Rectangle bounds) {
        if (shapeNo < 0 || shapeNo >= getShapeCount(bounds)) {
            throw new IndexOutOfBoundsException("No shape " + shapeNo + " in drawable " + id);
        }
        double x = bounds.getX();
        double y = bounds.getY();
        double w = bounds.getWidth();
        double h = bounds.getHeight();
        switch (kind) {
            case ROUNDED:
                double arc = Math.min(w, h) / 3;
                return new RoundRectangle2D.Double(x, y, w, h, arc, arc);
            case ELLIPSE:
                return new Ellipse2D.Double(x, y, w, h);
            case DIAMOND:
                Path2D.Double diamond = new Path2D.Double();
                diamond.moveTo(x + w / 2, y);
                diamond.lineTo(x + w, y + h / 2);
                diamond.lineTo(x + w / 2, y + h);
                diamond.lineTo(x, y + h / 2);
                diamond.closePath();
                return diamond;
            case LINE:
                double head = Math.min(MAX_ARROW_HEAD, Math.min(w / 2, h));
                double middle = y + h / 2;
                if (shapeNo == 0) {
                    return new Line2D.Double(x, middle, x + w - head, middle);
                }
                Path2D.Double arrow = new Path2D.Double();
                arrow.moveTo(x + w, middle);
                arrow.lineTo(x + w - head, middle - head / 2);
                arrow.lineTo(x + w - head, middle + head / 2);
                arrow.closePath();
                return arrow;
            default:
                return new Rectangle(bounds);
        }
    }

    /**
     * @return shape 0, or the bounds if there are no shapes
     */
    @Override
    public Shape getOutline(Rectangle bounds) {
        return kind == Kind.NONE ? new Rectangle(bounds) : getShape(0, bounds);
    }

    @Override
    public boolean isBorder(int shapeNo) {
        return shapeNo == 0;
    }

    /**
     * A line is only stroked and its arrow head only filled.
     */
    @Override
    public Paint getPaint(PaintMode paintMode, int shapeNo, Rectangle bounds) {
        boolean line = kind == Kind.LINE;
        switch (paintMode) {
            case FILL:
                return line && shapeNo == 0 ? null : fill;
            case STROKE:
                return line && shapeNo == 1 ? null : border;
            default:
                return null;
        }
    }

    @Override
    public boolean isPaintTransformable(PaintMode paintMode, int shapeNo) {
        return paintMode == PaintMode.FILL;
    }

    @Override
    public boolean hasShadow() {
        return false;
    }

    @Override
    public Stroke getStroke(int shapeNo) {
        return stroke;
    }

    @Override
    public boolean isFillImage(int shapeNo) {
        return false;
    }

    @Override
    public BufferedImage getFillImage(int shapeNo, MTLanguage language) {
        return null;
    }

    @Override
    public boolean hasText(int shapeNo) {
        return false;
    }

    @Override
    public String getText(int shapeNo, MTLanguage language) {
        return null;
    }

    @Override
    public Font getTextFont(int shapeNo) {
        return FONT;
    }

    @Override
    public TextDirection getTextDirection(int shapeNo) {
        return TextDirection.HORIZONTAL;
    }

    @Override
    public TextHorizontalAlign getTextHorizontalAlign(int shapeNo) {
        return TextHorizontalAlign.CENTER;
    }

    @Override
    public TextVerticalAlign getTextVerticalAlign(int shapeNo) {
        return TextVerticalAlign.MIDDLE;
    }

    @Override
    public String toString() {
        return id;
    }
}
