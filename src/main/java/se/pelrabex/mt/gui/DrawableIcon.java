/*
 * Swing Icon that paints a Drawable through a DrawableRenderer into a fixed icon size. The base
 * class draws with no transformer, border or shadow, and offers protected hooks that subclasses
 * override: bounds adjustment, color transformer, shadow, and border stroke and color. Painting
 * works on a copy of the Graphics so the antialiasing hint does not leak to the caller.
 */
package se.pelrabex.mt.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTStore;

class DrawableIcon implements Icon {

  protected MTStore store;
  protected DrawableRenderer<Graphics2D> renderer;
  protected Dimension size;
  protected Drawable drawable;




  DrawableIcon(MTStore store, DrawableRenderer renderer, Drawable drawable, Dimension size) {
    this.store = store;
    this.renderer = renderer;
    this.drawable = drawable;
    this.size = size;
  }




  public void setRenderer(DrawableRenderer<Graphics2D> renderer) {
    this.renderer = renderer;
  }



  @Override
  public int getIconHeight() {
    return size.height;
  }



  @Override
  public int getIconWidth() {
    return size.width;
  }



  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    // Copies the Graphics so the hint set here does not alter the caller's context; the copy is
    // disposed at the end.
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // A missing drawable or renderer paints nothing, yet the icon still reports its full size to
    // the layout.
    if (drawable != null && renderer != null) {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);



      // The shadow is painted first so the drawable lands on top of it.
      renderShadow(g2, x, y);
      renderDrawable(g2, x, y, false);
    }
    g2.dispose();
  }



  protected void renderDrawable(Graphics2D g2, int x, int y, boolean shadow) {
    Rectangle bounds = getDrawableBounds(new Rectangle(x, y, getIconWidth(), getIconHeight()), shadow);
    
    // shift right by one pixel when a border is drawn
    if (getBorderStroke() != null) {
        // With a border the drawable moves one pixel right and narrows by one, e.g. bounds
        // (0,0,20,20) become (1,0,19,20).
        bounds = new Rectangle(bounds.x + 1, bounds.y, bounds.width - 1, bounds.height);
    }
    // The transformer and border values come from the overridable hooks, which all return null
    // here.
    renderer.render(g2, 
                    null, 
                    drawable, 
                    bounds, 
                    store.getCurrentLanguage(),
                    getColorTransformer(),
                    getBorderColor(),
                    getBorderStroke(),
                    null
                   );
  }




  protected Rectangle getDrawableBounds(Rectangle iconBounds, boolean shadow) {
    //this method is overridden when it is necessary to apply transform before rendering the icon 
    return iconBounds;
  }



  protected MTColorTransformer getColorTransformer() {
    return null;
  }




  /**
   * No shadow by default; subclasses override this to draw one.
   */
  protected void renderShadow(Graphics2D g2, int x, int y) {
  }




  protected Stroke getBorderStroke() {
    return null;
  }



  protected Color getBorderColor() {
    return null;
  }
}
