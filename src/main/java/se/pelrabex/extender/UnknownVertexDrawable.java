/*
 * Draws a vertex whose type is unknown as a 1-pixel black box with an X across it, filling the
 * given bounding box. Shapes are addressed by index 0 to 5, matching getShapeCount, and the
 * per-shape paint, stroke and flag methods return the same value for each index. No text, image,
 * shadow or border is drawn, and the text direction and alignment queries throw
 * UnsupportedOperationException.
 */
package se.pelrabex.extender;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * The <code>UnknownVertexDrawable</code> class is the drawable for
 * a vertex that has an "unknown" type. The shapes of this drawable
 * are six lines: the four edges of the bounding box and the two
 * diagonals forming an "X" (see {@link #getShape} method).
 */
public class UnknownVertexDrawable implements Drawable
{
  /**
   * The id for this drawable.
   */
  private String id;

  /**
   * Base constructor for this drawable.
   *
   * @param id the id of the vertex to create the drawable for
   */
  public UnknownVertexDrawable(final String id)
  {
    this.id = id;
  }

  public Paint getPaint(final PaintMode paintMode, final int shapeNo, final Rectangle boundingBox)
  {
    switch(paintMode)
    {
      // Both FILL and STROKE paint black; any other mode gets null.
      case FILL: case STROKE: return Color.BLACK;
    }
    return null;
  }

  @Override
  public boolean isPaintTransformable(final PaintMode paintMode, final int shapeNo)
  {
    return false;
  }

  public String getId()
  {
    // Prefixed with "vertex_", so a vertex ID "A1" yields "vertex_A1" and a null ID yields
    // "vertex_null".
    return "vertex_" + id;
  }

  @Override
  public BufferedImage getFillImage(final int shapeNo, final MTLanguage lang)
  {
    return null;
  }

  @Override
  public Shape getOutline(final Rectangle boundingBox)
  {
    // The outline is the bounding box itself, which matches the frame drawn by shapes 0 to 3.
    return boundingBox;
  }

  @Override
  public Shape getShape(final int shapeNo, final Rectangle boundingBox)
  {
    // Indices 0 and 1 are the top and bottom edges, 2 and 3 the left and right edges, and 4 and 5
    // the diagonals. For example, a box at (10,20) sized 30 by 40 gives shape 4 from (10,20) to
    // (40,60) and shape 5 from (10,60) to (40,20).
    switch(shapeNo)
    {
      case 0: return new Line2D.Double(
        boundingBox.x, boundingBox.y,
        boundingBox.x + boundingBox.width, boundingBox.y);
      case 1: return new Line2D.Double(
        boundingBox.x, boundingBox.y + boundingBox.height,
        boundingBox.x + boundingBox.width, boundingBox.y + boundingBox.height);
      case 2: return new Line2D.Double(
        boundingBox.x, boundingBox.y,
        boundingBox.x, boundingBox.y + boundingBox.height);
      case 3: return new Line2D.Double(
        boundingBox.x + boundingBox.width, boundingBox.y,
        boundingBox.x + boundingBox.width, boundingBox.y + boundingBox.height);
      case 4: return new Line2D.Double(
        boundingBox.x, boundingBox.y,
        boundingBox.x + boundingBox.width, boundingBox.y + boundingBox.height);
      case 5: return new Line2D.Double(
        boundingBox.x, boundingBox.y + boundingBox.height,
        boundingBox.x + boundingBox.width, boundingBox.y);
    }
    // Any index outside 0 to 5 gets no shape.
    return null;
  }

  @Override
  public int getShapeCount(final Rectangle boundingBox)
  {
    // Fixed at six whatever the box size, matching the cases handled in getShape.
    return 6;
  }

  public Stroke getStroke(int shapeNo)
  {
    return new BasicStroke(1);
  }

  public String getText(final int shapeNo, final MTLanguage lang)
  {
    return null;
  }

  public Font getTextFont(final int shapeNo)
  {
    return null;
  }

  public boolean hasShadow()
  {
    return false;
  }

  public boolean hasText(int shapeNo)
  {
    return false;
  }

  @Override
  public boolean isBorder(int shapeNo)
  {
    return false;
  }

  public boolean isFillImage(int shapeNo)
  {
    return false;
  }

  public TextDirection getTextDirection(int shapeNo)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public TextHorizontalAlign getTextHorizontalAlign(int shapeNo)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public TextVerticalAlign getTextVerticalAlign(int shapeNo)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}
