package se.pelrabex.mt.ui.buttons;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ItemEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * A check box that can also show a mixed state, for a setting that has
 * different values across several edited objects. The mixed state is only
 * set by the program: a click on a mixed box selects it, and from then on
 * it toggles between selected and unselected like any check box, firing
 * item events.
 */
public class UIMultiValueCheckBox extends JCheckBox {

    /**
     * The states of the check box.
     */
    public enum State {
        SELECTED,
        UNSELECTED,
        /** The setting differs between the edited objects. */
        MIXED
    }

    private boolean mixed;

    public UIMultiValueCheckBox(String text, State initial) {
        super(text);
        setIcon(new MixedAwareIcon());
        setState(initial);
    }

    /**
     * @return the state shown by the check box
     */
    public State getState() {
        if (mixed) {
            return State.MIXED;
        }
        return isSelected() ? State.SELECTED : State.UNSELECTED;
    }

    /**
     * Sets the state shown by the check box.
     */
    public void setState(State s) {
        State state = s == null ? State.UNSELECTED : s;
        setSelected(state == State.SELECTED);
        mixed = state == State.MIXED;
        repaint();
    }

    @Override
    protected void fireItemStateChanged(ItemEvent event) {
        // Any change of the selection ends the mixed state, before listeners ask for the state.
        mixed = false;
        super.fireItemStateChanged(event);
    }

    /**
     * The look and feel's check box icon, with a dash over it in the mixed
     * state.
     */
    private final class MixedAwareIcon implements Icon {

        private Icon delegate() {
            return UIManager.getIcon("CheckBox.icon");
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Icon icon = delegate();
            if (icon != null) {
                icon.paintIcon(c, g, x, y);
            }
            if (mixed) {
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    int w = getIconWidth();
                    int h = getIconHeight();
                    g2.setColor(isEnabled() ? getForeground() : UIManager.getColor("CheckBox.disabledText"));
                    g2.fillRect(x + w / 4, y + h / 2 - 1, w - 2 * (w / 4), 2);
                } finally {
                    g2.dispose();
                }
            }
        }

        @Override
        public int getIconWidth() {
            Icon icon = delegate();
            return icon != null ? icon.getIconWidth() : 13;
        }

        @Override
        public int getIconHeight() {
            Icon icon = delegate();
            return icon != null ? icon.getIconHeight() : 13;
        }
    }
}
