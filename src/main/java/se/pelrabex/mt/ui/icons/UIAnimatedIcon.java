package se.pelrabex.mt.ui.icons;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.CellRendererPane;
import javax.swing.Icon;

/**
 * Shows a {@link UIRunnableIcon} on a component and keeps that component
 * repainted while the icon runs. Inside list, table and tree cell renderers
 * the repaint goes to the list, table or tree itself, as the renderer
 * component is only a rubber stamp.
 */
public class UIAnimatedIcon implements Icon {

    private final UIRunnableIcon icon;

    public UIAnimatedIcon(UIRunnableIcon icon) {
        this.icon = icon;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        icon.paintIcon(c, g, x, y);
        if (c == null || !icon.isRunning()) {
            return;
        }
        Rectangle area = new Rectangle(x, y, icon.getIconWidth(), icon.getIconHeight());
        Component host = c;
        Container parent = c.getParent();
        if (parent instanceof CellRendererPane && parent.getParent() != null) {
            // The renderer's bounds are given in the coordinates of the renderer pane's owner.
            area.translate(c.getX() + parent.getX(), c.getY() + parent.getY());
            host = parent.getParent();
        }
        icon.paintedOn(host, area);
    }

    @Override
    public int getIconWidth() {
        return icon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return icon.getIconHeight();
    }
}
