package se.pelrabex.mt.ui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;

import javax.swing.SwingUtilities;

/**
 * Small helpers for Swing components.
 */
public final class UIUtil {

    private UIUtil() {
    }

    /**
     * Returns the mouse pointer position in the coordinates of {@code c},
     * also when the pointer is over one of its children.
     *
     * @return the position, or null if the pointer is not over the component
     *         or its position can not be determined
     */
    public static Point getMousePosition(Component c) {
        if (c == null || !c.isShowing() || GraphicsEnvironment.isHeadless()) {
            return null;
        }
        PointerInfo info = MouseInfo.getPointerInfo();
        if (info == null) {
            return null;
        }
        Point p = info.getLocation();
        SwingUtilities.convertPointFromScreen(p, c);
        return c.contains(p) ? p : null;
    }
}
