/*
 * Sets the contract for overlays on the modeling view. Implementations paint onto the view's
 * Graphics2D, can take mouse and key input, can report hover and a cursor, and receive
 * configuration lists. The UUID identifies a decorator so that ViewDecoratorFilter can persist
 * whether it is switched off.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;

public interface ViewDecorator {
    public void setLookAndFeels(List<ModelingLookAndFeel> lafs);
    public void setIconFactory(DrawableIconFactory iconFactory);
    public void setModelingRules(List<ModelingRules> modelingRules);
    
    public UUID getUUID();

    public String getName();
    
    public Icon getIcon();
    
    public boolean isActive();
    
    public boolean isHovering(MTCompleteVertex vertex);
    
    public void paint(Graphics2D g);
    
    public void stopHover();

    public void mouseMoved(Point p);

    /**
     * The shown implementations return false and ignore the press.
     */
    public boolean mousePressed(Point p);
    
    public void mouseReleased(Point p);
    
    public boolean keyPressed(KeyEvent e);
    
    public Cursor getCursor(Point p);
}
