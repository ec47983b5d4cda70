package se.pelrabex.mt.ui;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * A tool bar that is filled from the leading edge. Buttons created for
 * actions show only their icon when the action has one; the action's name
 * then becomes the tool tip unless the action has its own.
 */
public class UIToolBar extends JToolBar {

    private static final int SPACE = 8;

    /**
     * @param orientation {@link SwingConstants#HORIZONTAL} or
     *                    {@link SwingConstants#VERTICAL}
     */
    public UIToolBar(int orientation) {
        super(orientation);
        setRollover(true);
    }

    /**
     * Adds a button for the action after the components already added.
     */
    public void addLeft(Action a) {
        JButton button = add(a);
        button.setFocusable(false);
        // JToolBar hides the text of buttons with icons; keep the name reachable as tool tip
        if (button.getHideActionText() && a.getValue(Action.SHORT_DESCRIPTION) == null) {
            Object name = a.getValue(Action.NAME);
            if (name instanceof String && !((String) name).isEmpty()) {
                button.setToolTipText((String) name);
            }
        }
    }

    /**
     * Adds a component after the components already added.
     */
    public void addLeft(JComponent c) {
        add(c);
    }

    /**
     * Adds an empty gap after the components already added.
     */
    public void addSpaceLeft() {
        add(getOrientation() == SwingConstants.HORIZONTAL
                ? Box.createRigidArea(new Dimension(SPACE, 1))
                : Box.createRigidArea(new Dimension(1, SPACE)));
    }

    /**
     * Adds a separator line after the components already added.
     */
    public void addSeparatorLeft() {
        addSeparator();
    }
}
