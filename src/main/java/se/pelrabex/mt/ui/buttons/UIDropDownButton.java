package se.pelrabex.mt.ui.buttons;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * A button that opens a menu of actions below itself. It shows a small
 * arrow after its text and is disabled while it has no actions.
 */
public class UIDropDownButton extends JButton {

    private static final int ARROW_WIDTH = 8;
    private static final int ARROW_HEIGHT = 4;

    private final List<Action> actions = new ArrayList<>();

    public UIDropDownButton(String text) {
        super(text);
        setHorizontalTextPosition(SwingConstants.LEADING);
        setIcon(new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(c.isEnabled() ? c.getForeground() : UIManager.getColor("Button.disabledText"));
                    g2.fillPolygon(new int[]{x, x + ARROW_WIDTH, x + ARROW_WIDTH / 2},
                            new int[]{y, y, y + ARROW_HEIGHT}, 3);
                } finally {
                    g2.dispose();
                }
            }

            @Override
            public int getIconWidth() {
                return ARROW_WIDTH;
            }

            @Override
            public int getIconHeight() {
                return ARROW_HEIGHT;
            }
        });
        addActionListener(e -> showMenu());
        setEnabled(false);
    }

    /**
     * Removes all actions from the menu.
     */
    public void clear() {
        actions.clear();
        setEnabled(false);
    }

    /**
     * Adds an action to the menu (shown with its name and small icon).
     */
    public void addAction(Action a) {
        actions.add(a);
        setEnabled(true);
    }

    private void showMenu() {
        if (actions.isEmpty()) {
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        for (Action a : actions) {
            menu.add(a);
        }
        menu.show(this, 0, getHeight());
    }
}
