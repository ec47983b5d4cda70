package se.pelrabex.extensions.drawable;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * The graphical description of a symbol, relation or model: a list of shapes
 * laid out in a bounding box, each with its paints, stroke, fill image and
 * text. Drawables are painted by a
 * {@link se.pelrabex.extensions.renderer.DrawableRenderer}.
 */
public interface Drawable {

    /**
     * What a paint is used for.
     */
    enum PaintMode {
        /** The interior of a shape. */
        FILL,
        /** The outline of a shape. */
        STROKE,
        /** The text of a shape. */
        TEXT
    }

    /**
     * Direction in which the text of a shape runs.
     */
    enum TextDirection {
        HORIZONTAL
    }

    /**
     * Horizontal alignment of the text of a shape.
     */
    enum TextHorizontalAlign {
        CENTER
    }

    /**
     * Vertical alignment of the text of a shape.
     */
    enum TextVerticalAlign {
        MIDDLE
    }

    /**
     * @return the id of this drawable
     */
    String getId();

    /**
     * @param bounds the bounding box the drawable is laid out in
     * @return the number of shapes of this drawable
     */
    int getShapeCount(Rectangle bounds);

    /**
     * @param shapeNo the index of the shape
     * @param bounds the bounding box the drawable is laid out in
     * @return the shape
     */
    Shape getShape(int shapeNo, Rectangle bounds);

    /**
     * @param bounds the bounding box the drawable is laid out in
     * @return the outline of the whole drawable, used for hit testing and
     * where relations attach
     */
    Shape getOutline(Rectangle bounds);

    /**
     * @param shapeNo the index of the shape
     * @return true if the shape is part of the border of the drawable
     */
    boolean isBorder(int shapeNo);

    /**
     * @param paintMode what the paint is used for
     * @param shapeNo the index of the shape
     * @param bounds the bounding box the drawable is laid out in
     * @return the paint, or null if nothing is painted
     */
    Paint getPaint(PaintMode paintMode, int shapeNo, Rectangle bounds);

    /**
     * @param paintMode what the paint is used for
     * @param shapeNo the index of the shape
     * @return true if a color transformer may change the paint
     */
    boolean isPaintTransformable(PaintMode paintMode, int shapeNo);

    /**
     * @return true if the drawable casts a shadow
     */
    boolean hasShadow();

    /**
     * @param shapeNo the index of the shape
     * @return the stroke of the shape
     */
    Stroke getStroke(int shapeNo);

    /**
     * @param shapeNo the index of the shape
     * @return true if the shape is filled with an image
     */
    boolean isFillImage(int shapeNo);

    /**
     * @param shapeNo the index of the shape
     * @param language the language to get the image for
     * @return the fill image of the shape, or null
     */
    BufferedImage getFillImage(int shapeNo, MTLanguage language);

    /**
     * @param shapeNo the index of the shape
     * @return true if the shape shows a text
     */
    boolean hasText(int shapeNo);

    /**
     * @param shapeNo the index of the shape
     * @param language the language of the text
     * @return the text of the shape
     */
    String getText(int shapeNo, MTLanguage language);

    /**
     * @param shapeNo the index of the shape
     * @return the font of the text of the shape
     */
    Font getTextFont(int shapeNo);

    /**
     * @param shapeNo the index of the shape
     * @return the direction of the text of the shape
     */
    TextDirection getTextDirection(int shapeNo);

    /**
     * @param shapeNo the index of the shape
     * @return the horizontal alignment of the text of the shape
     */
    TextHorizontalAlign getTextHorizontalAlign(int shapeNo);

    /**
     * @param shapeNo the index of the shape
     * @return the vertical alignment of the text of the shape
     */
    TextVerticalAlign getTextVerticalAlign(int shapeNo);
}
