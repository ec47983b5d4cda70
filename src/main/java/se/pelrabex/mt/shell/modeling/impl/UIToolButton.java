/*
 * Draws a fixed-size tool-bar button for a Swing Action and fires that action when the mouse is
 * pressed and then released over the button. The Action supplies the icon, tooltip, enabled state
 * and selected state. The button registers as the action's property listener, so an "enabled"
 * change triggers a repaint. The type given to the constructor sets both the size and the
 * background shape. A private mouse handler updates the hover alpha and pressed flag that paint
 * reads, and can light a linked button at half strength while this one is hovered.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.mt.ui.icons.UIGrayscaleIcon;
import se.pelrabex.mt.ui.laf.PelrabexLookAndFeel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A special button used in tool bars. A tool button has some additional
 * functionality compared to a standard button, for example it fades in when
 * hovered etc.
 */
public class UIToolButton extends JComponent implements PropertyChangeListener
{
    //
    // Constants
    //
    
    private static final int BUTTON_HEIGHT = 34;
    /**
     * Widths in pixels; createSize adds 2 to each and getPreferredSize takes the 2 back off, so a
     * middle button is laid out at 34 by 34.
     */
    private static final int BUTTON_MIDDLE_WIDTH = 34;
    private static final int BUTTON_END_WIDTH = 34;
    private static final int BUTTON_MORE_WIDTH = 13;

    private static final int CURVE = 7;
    
    // The following are (enumerations) types of buttons.
    
    public static final int TYPE_LEFT = 0;
    public static final int TYPE_MIDDLE = 1;
    public static final int TYPE_RIGHT = 2;
    /**
     * TYPE_MORE and TYPE_RIGHT_MORE are the narrow 13-pixel variants; the other four types are 34
     * pixels wide.
     */
    public static final int TYPE_MORE = 3;
    public static final int TYPE_ALONE = 4;
    public static final int TYPE_RIGHT_MORE = 5;
    
    //
    // Instance Variables
    //
    
    private Action action;

    /**
     * Origin for the background shape; both stay 0, so the shape starts at the component's
     * top-left corner.
     */
    private int x=0;
    private int y=0;
    
    /**
     * Alpha for the background fill: 0 when not hovered, 1 while hovered, 0.5 while a linked
     * button is hovered; it jumps between these values rather than animating.
     */
    private float fadeCycle = 0.0f;
    private boolean pressed;

    private Icon icon;
    private Icon disabledIcon;


    private Shape outerShape;
    private Dimension size;

    /**
     * Button that gets the half-strength highlight while this one is hovered; may be null.
     */
    private UIToolButton linkedButton;
    
    //
    // Constructors
    //
    
    public UIToolButton(int type, Action action){
        // Checked first because setAction and the tooltip line dereference the action.
        if (action == null){
            throw new IllegalArgumentException("Action can not be null");
        }
        
        this.size = createSize(type);
        setType(type);
        setAction(action);
        
        // One handler object serves both listener interfaces; only enter, exit, press and release
        // do anything.
        MouseHandler mouseHandler = new MouseHandler();
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
        setToolTipText((String) action.getValue("ShortDescription"));
    }
    
    
    //
    // Methods
    //
    
    @Override
	public void propertyChange(PropertyChangeEvent evt) {
        // Only enabled changes matter here, since paint and paintIcon read isEnabled to choose the
        // icon and decide whether the selected fill shows.
        if ("enabled".equals(evt.getPropertyName())){
            repaint();
        }
    }    
    
    public void setLinkedButton(UIToolButton linkedButton){
        this.linkedButton = linkedButton;
    }
    
    public final void setAction(Action action){
        this.action = action;
        // A "toolIcon" value takes priority over the standard SmallIcon, and a disabled version is
        // derived once here for use while the action is disabled.
        this.icon = (Icon) action.getValue("toolIcon");
        if (this.icon == null){
            this.icon = (Icon) action.getValue("SmallIcon");
        }
        if(this.icon instanceof HiDpiIcon) {
        	this.disabledIcon = PelrabexLookAndFeel.createDisabledIcon(this.icon);
        }else {
        	this.disabledIcon = new UIGrayscaleIcon(this.icon);
        }
        // Registering here is what makes propertyChange run when the action is enabled or
        // disabled.
        action.addPropertyChangeListener(this);
        setToolTipText((String) action.getValue("ShortDescription"));
        repaint();
    }
    
    public Action getAction(){
        return this.action;
    }
    
    public String getTypeID(){
        // Returns the action's "typeID", else the "typeID" of its "InnerAction" value, else null.
        String id = (String) this.action.getValue("typeID");
        if (id == null){
            // Try the inner action then:
            Action inner = (Action) this.action.getValue("InnerAction");
            if (inner != null){
                id = (String)inner.getValue("typeID");
            }
        }
        return id;
    }
    
    
    /**
     * Paint this tool button.
     * 
     * @param g the Graphics to paint with.
     */
    @Override
	public void paint(Graphics g){
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Saved so that the icon below is painted with the caller's composite, not the hover
        // alpha.
        Composite oldComposite = g2.getComposite();
        
        // Paint outer:
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fadeCycle));
        // The fill's opacity follows fadeCycle, so when not hovered the shape is fully
        // transparent; a press switches the fill to the accent color.
        if (this.pressed){
            g2.setColor(UIColorScheme.PELRABEX_SELECTION_ACCENT);
        } else {
            g2.setColor(UIColorScheme.PELRABEX_SELECTION);
        }
        g2.fill(this.outerShape);

        // Selected, enabled and not pressed buttons get a fully opaque background
        if ((!pressed) && (getAction().isEnabled()) && isSelected()){
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
            g2.setColor(UIColorScheme.PELRABEX_SELECTION);
            g2.fill(this.outerShape);
        }
        g2.setComposite(oldComposite);

        // Paint the icon:
        paintIcon(g2, this.x, this.y);
    }

    public boolean isSelected(){
        if (getAction() != null){
            // Only Boolean.TRUE counts as selected; null or any other value reads as not selected.
            return Boolean.TRUE.equals(getAction().getValue(Action.SELECTED_KEY));
        }
        return false;
    }

    public void setSelected(boolean selected){
        if (getAction() != null){
            // Deselecting stores null rather than FALSE, which isSelected also reads as not
            // selected.
            getAction().putValue(Action.SELECTED_KEY,
                    selected ? Boolean.TRUE : null);
        }
        repaint();
    }
    
    private void setType(int type){
        // A type outside the six constants leaves outerShape unset.
        switch (type){
        case TYPE_ALONE:
            this.outerShape = createAloneShape(this.x, this.y,
                    BUTTON_MIDDLE_WIDTH, BUTTON_HEIGHT, CURVE);
            break;
            
        case TYPE_LEFT:
            this.outerShape = createLeftEndShape(this.x, this.y,
                    BUTTON_END_WIDTH, BUTTON_HEIGHT, CURVE);
            break;
            
        case TYPE_MIDDLE:
            this.outerShape = createMiddleShape(this.x, this.y,
                    BUTTON_MIDDLE_WIDTH, BUTTON_HEIGHT);
            break;
            
        case TYPE_MORE:
            this.outerShape = createMiddleShape(this.x, this.y,
                    BUTTON_MORE_WIDTH, BUTTON_HEIGHT);
            break;
            
        case TYPE_RIGHT:
            this.outerShape = createRightEndShape(this.x, this.y,
                    BUTTON_END_WIDTH, BUTTON_HEIGHT, CURVE);
            break;
            
        case TYPE_RIGHT_MORE:
            this.outerShape = createRightEndShape(this.x, this.y,
                    BUTTON_MORE_WIDTH, BUTTON_HEIGHT, CURVE);
            break;
        }
    }
    
    private void paintIcon(Graphics2D g2, int x, int y){
        // Centers the icon in the laid-out area and ignores the coordinates passed in: for a
        // middle button, size.width is 36, so a 24-pixel icon gets x = 34/2 - 12 = 5.
        x = (size.width - 2) / 2 - icon.getIconWidth() / 2;
        y = (size.height - 2) / 2 - icon.getIconHeight() / 2;
        if (this.action.isEnabled()){
            icon.paintIcon(null, g2, x, y);
        } else {
            this.disabledIcon.paintIcon(null, g2, x, y);
        }
    }

    private Shape createAloneShape(int x, int y, int width, int height, int curve){
        return createMiddleShape(x, y, width, height);
    }
    
    private Shape createMiddleShape(int x, int y, int width, int height){
        // Square sizes (the four 34-by-34 types) get a circle; the 13-by-34 "more" types get a
        // rectangle with 8-pixel rounded corners.
        if (width == height){
            return new Ellipse2D.Double(x, y, width, height);
        } else {
            return new RoundRectangle2D.Double(x, y, width, height, 8.0, 8.0);
        }
    }
    
    private Shape createRightEndShape(int x, int y, int width, int height, int curve){
        return createMiddleShape(x, y, width, height);
    }

    private Shape createLeftEndShape(int x, int y, int width, int height, int curve){
        return createMiddleShape(x, y, width, height);
    }
    
    /**
     * Starts from the middle width and overrides it for the narrow and end types; because the end
     * width equals the middle width, only the two "more" types differ, and they are stored as 15
     * by 36.
     */
    private static Dimension createSize(int type){
        int height = BUTTON_HEIGHT;
        int width = BUTTON_MIDDLE_WIDTH;
        
        if (type == TYPE_MORE){
            width = BUTTON_MORE_WIDTH;
        } else if (type == TYPE_RIGHT_MORE){
            width = BUTTON_MORE_WIDTH;
        }
        if (type == TYPE_LEFT || type == TYPE_RIGHT){
            width = BUTTON_END_WIDTH;
        }

        // We need our components to line up perfectly, so we need to add 2.
        return new Dimension(width + 2, height + 2);
    }
    
    @Override
	public Dimension getPreferredSize(){
        // Removes the 2 pixels that createSize added; minimum and maximum return the same size, so
        // layouts cannot stretch or shrink the button.
        return new Dimension(this.size.width-2, this.size.height-2);
    }

    @Override
	public Dimension getMinimumSize(){
        return getPreferredSize();
    }

    @Override
	public Dimension getMaximumSize(){
        return getPreferredSize();
    }    
    
    private class MouseHandler implements MouseListener, MouseMotionListener {
        @Override
		public void mouseClicked(MouseEvent e) {
        }

        @Override
		public void mouseEntered(MouseEvent e) {
            // Disabled buttons get no hover highlight; the linked button gets alpha 0.5, which its
            // paint applies to its fill.
            if (action.isEnabled()){
                fadeCycle = 1.0f;
                repaint();
                if (linkedButton != null){
                    linkedButton.fadeCycle = 0.5f;
                    linkedButton.repaint();
                }
            }
        }

        @Override
		public void mouseExited(MouseEvent e) {
            // Exit clears both highlights regardless of enabled state, so a highlight set on enter
            // is removed even if the action was disabled in between.
            fadeCycle = 0.0f;
            repaint();
            if (linkedButton != null){
                linkedButton.fadeCycle = 0.0f;
                linkedButton.repaint();
            }
        }

        @Override
		public void mousePressed(MouseEvent e) {
            if (action.isEnabled()){
                // Pressed switches the fill to the accent color and suppresses the opaque selected
                // fill.
                pressed = true;
                repaint();
            }
        }

        @Override
		public void mouseReleased(MouseEvent e) {
            if (action.isEnabled()){
                // The action fires only if the release point lies inside the component, so
                // dragging off the button before releasing cancels the click.
                pressed = false;
                if (e.getComponent().contains(e.getPoint())){
                    action.actionPerformed(new ActionEvent(
                            UIToolButton.this,
                            ActionEvent.ACTION_PERFORMED, "clicked"));
                }
            }
        }

        @Override
		public void mouseDragged(MouseEvent e) {
        }

        @Override
		public void mouseMoved(MouseEvent e) {
        }
    }
}
