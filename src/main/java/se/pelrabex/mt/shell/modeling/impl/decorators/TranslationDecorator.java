/*
 * Paints a small icon on the visible vertices and edges whose text still lacks a translation into
 * the model's current language. Each paint pass asks the modeling controller's model for its
 * visible elements, skips those outside the clip, and tests each one with one of the isDecorated
 * overloads. Vertices get the icon in their top-right corner, and edges get it beside the middle
 * of their first segment. Input and configuration callbacks do nothing.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import galvovan.language.Babel;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdgePath;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class TranslationDecorator implements ViewDecorator {
    private final DefaultModelingController controller;
    /**
     * The 16-pixel icon is built once and reused on every paint, unlike the larger icon that
     * getIcon returns.
     */
    private final Icon icon;

    public TranslationDecorator(DefaultModelingController controller) {
        this.controller = controller;
        icon = new HiDpiIcon(URLS.createURL("icon:t16/environment_filled.png"));
    }
    
    @Override
    public UUID getUUID() {
        return UUID.fromString("e717901f-0285-4f4e-b58b-94800fddc3a2");
    }

    @Override
    public String getName() {
        return Babel.getInstance().getLanguageBundle().getString("TranslationDecorator.name");
        
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/environment.png"));
    }

    @Override
    public Cursor getCursor(Point p) {
        return null;
    }

    @Override
    public void setModelingRules(List<ModelingRules> modelingRules) {
        
    }
    
    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isHovering(MTCompleteVertex vertex) {
        return false;
    }

    @Override
    public void mouseMoved(Point p) {
        
    }

    @Override
    public boolean mousePressed(Point p) {
        return false;
    }

    @Override
    public void mouseReleased(Point p) {
        
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        return false;
    }

    @Override
    public void paint(Graphics2D g) {
        for(MTCompleteVertex vertex : controller.getModel().getVisibleVertices()) {
            if (g.getClip().intersects(vertex.getBounds()) && isDecorated(vertex)) {
                Rectangle bounds = vertex.getBounds();
                // The 16 subtracted matches the icon size, so the icon sits flush with the right
                // edge. For bounds at (100, 50) with width 80 the icon goes to (164, 50).
                int x = (int) (bounds.getX() + bounds.getWidth() - 16);
                int y = (int) bounds.getY();
                icon.paintIcon(null, g, x, y);
            }
        }
        
        for(MTCompleteEdge edge : controller.getModel().getVisibleEdges()) {
            // The widened bounds keep straight edges from being skipped, since a zero-width or
            // zero-height rectangle never intersects the clip.
            if (g.getClip().intersects(getWidenedEdgeBounds(edge)) && isDecorated(edge)) {
                List<Point> points = edge.getPath().getControlPoints();
                // An edge needs at least two control points, because only its first segment sets
                // where the icon goes.
                if(points != null && points.size() > 1) {
                    Point p1 = points.get(0);
                    Point p2 = points.get(1);
                    int x, y;
                    // If both points share an x the segment is treated as vertical and the icon
                    // goes 8 pixels left of the line, 8 pixels below the midpoint. For p1 (10,
                    // 100) and p2 (10, 40), y = 40 + 30 + 8 = 78 and x = 2. Any other segment is
                    // handled as horizontal, with y 8 pixels above p1 and x 8 pixels past the
                    // midpoint.
                    if(p1.x == p2.x) {
                        x = p1.x  - 8;
                        if(p1.y < p2.y) {
                            y = p1.y + ((p2.y - p1.y) / 2) + 8;
                        } else {
                            y = p2.y + ((p1.y - p2.y) / 2) + 8;
                        }
                    } else {
                        y = p1.y  - 8;
                        if(p1.x < p2.x) {
                            x = p1.x + ((p2.x - p1.x) / 2) + 8;
                        } else {
                            x = p2.x + ((p1.x - p2.x) / 2) + 8;
                        }
                    }
                    icon.paintIcon(null, g, x, y);
                }
            }
        }
    }

    @Override
    public void setIconFactory(DrawableIconFactory iconFactory) {
        
    }

    @Override
    public void stopHover() {

    }

    @Override
    public void setLookAndFeels(List<ModelingLookAndFeel> lafs) {

    }
    
    /**
     * A vertex is flagged only when the model has more than one language, its type ID is not TEXT,
     * and its symbol is not translated into the model's current language.
     */
    private boolean isDecorated(MTCompleteVertex vertex) {
        // don't add translation indication to text
        if (!vertex.getType().getID().equals("TEXT") 
                && controller.getModel().getLanguages().size() > 1
                && !vertex.getSymbol().isTranslated(controller.getModel().getLanguage())) {
            return true;
        }
        return false;
    }
    
    /**
     * An edge counts as having text only if its title in a default language is non-null and
     * non-empty. If several languages were marked default, the last one in the list decides.
     * Unlike vertices, edges are checked without requiring more than one language.
     */
    private boolean isDecorated(MTCompleteEdge edge) { 
        boolean hasText =false;
        for (MTLanguage lang : controller.getModel().getLanguages()) {
            if (lang.isDefaultLanguage()) {
                String txt = edge.getTitle(lang);
                hasText = txt == null || txt.isEmpty() ? false : true;
            }
        }        
        
        if (hasText && !edge.isTranslated(controller.getModel().getLanguage())) 
            return true;       
        return false;
    }
    
    /**
     * The copy leaves the path's own bounds untouched. Adding one pixel to the width and height
     * turns a flat bounding box into a non-empty one.
     */
    private Rectangle getWidenedEdgeBounds(MTCompleteEdge edge) {
        MTEdgePath path = edge.getPath();
        Rectangle widened = new Rectangle(path.getPathBounds());
        widened.height += 1;
        widened.width += 1;
        return widened;
    }
}
