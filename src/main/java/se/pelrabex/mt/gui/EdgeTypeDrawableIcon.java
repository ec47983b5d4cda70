/*
 * Icon for an edge type that paints its drawable using the stroke color and stroke that the
 * current color scheme assigns to that edge type. The scheme is looked up on every paint, so a
 * scheme change shows up on the next repaint. The stroke color becomes a solid-color transformer
 * for the drawable and is also passed as the border color.
 */
package se.pelrabex.mt.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.EdgeType;

public class EdgeTypeDrawableIcon extends DrawableIcon {


  private final EdgeType edgeType;




  EdgeTypeDrawableIcon(MTStore store, DrawableRenderer renderer, Drawable drawable, Dimension size, EdgeType edgeType) {
    super(store, renderer, drawable, size);
    this.edgeType = edgeType;
  }



  @Override
  protected MTColorTransformer getColorTransformer() {

    // The override of renderDrawable below builds its own transformer and does not call this hook.
    return null;
  }



  @Override
  protected void renderDrawable(Graphics2D g2, int x, int y, boolean shadow) {
    // Unlike the base class, no one-pixel border shift is applied here.
    Rectangle bounds = getDrawableBounds(new Rectangle(x, y, getIconWidth(), getIconHeight()), shadow);
    MTColorScheme colorScheme = store.getCurrentRepository().getCurrentColorScheme();
    Color strokeColor = colorScheme == null ? null : colorScheme.getStrokeColor(edgeType);
    // With no current scheme, both color and stroke stay null and the renderer gets no
    // transformer, border color or stroke.
    Stroke stroke = colorScheme == null ? null : colorScheme.getStroke(edgeType);

    // create fake color transformer for the drawable corresponding to the stroke color
    // in the current color scheme
    MTColorTransformer tr = null;
    // The transformer maps every color to the stroke color, e.g. any fill or paint comes out in
    // the scheme's edge color; with no stroke color it stays null.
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
    // The stroke color is passed both through the transformer and as the border color, together
    // with the scheme's stroke.
    renderer.render(g2, 
                    null, 
                    drawable, 
                    bounds, 
                    store.getCurrentLanguage(),
                    tr,
                    strokeColor,
                    stroke,
                    null
                   );
  }





}
