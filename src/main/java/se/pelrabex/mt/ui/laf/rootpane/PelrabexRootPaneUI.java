package se.pelrabex.mt.ui.laf.rootpane;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalRootPaneUI;

/**
 * Root pane UI of the Pelrabex look and feel. In a window decorated by the
 * look and feel, a click on the window icon in the title bar runs the icon
 * action (if one is set) instead of opening the window menu.
 */
public class PelrabexRootPaneUI extends MetalRootPaneUI {

    private JRootPane root;

    private Action iconAction;

    /** The window icon components that listen for clicks. */
    private final List<Component> iconComponents = new ArrayList<>();

    private final MouseListener iconClickHandler = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            if (iconAction != null && SwingUtilities.isLeftMouseButton(e)) {
                MenuSelectionManager.defaultManager().clearSelectedPath();
                iconAction.actionPerformed(new ActionEvent(root, ActionEvent.ACTION_PERFORMED, "icon"));
            }
        }
    };

    /**
     * Creates the UI for a root pane.
     *
     * @param c the root pane
     * @return a new UI
     */
    public static ComponentUI createUI(JComponent c) {
        return new PelrabexRootPaneUI();
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        root = (JRootPane) c;
        hookWindowIcon();
    }

    @Override
    public void uninstallUI(JComponent c) {
        unhookWindowIcon();
        super.uninstallUI(c);
        root = null;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        super.propertyChange(e);
        String name = e.getPropertyName();
        if ("windowDecorationStyle".equals(name) || "ancestor".equals(name)) {
            hookWindowIcon();
        }
    }

    /**
     * Sets the action run by a click on the window icon.
     *
     * @param action the action, or null for the default window menu
     */
    public void setIconAction(Action action) {
        this.iconAction = action;
    }

    /**
     * Listens for clicks on the window icon of the current title pane.
     */
    private void hookWindowIcon() {
        unhookWindowIcon();
        if (root == null || root.getWindowDecorationStyle() == JRootPane.NONE) {
            return;
        }
        JLayeredPane layeredPane = root.getLayeredPane();
        for (Component c : layeredPane.getComponentsInLayer(JLayeredPane.FRAME_CONTENT_LAYER)) {
            if (c != root.getContentPane() && c != root.getJMenuBar() && c instanceof Container) {
                collectIconComponents((Container) c);
            }
        }
        for (Component c : iconComponents) {
            c.addMouseListener(iconClickHandler);
        }
    }

    private void collectIconComponents(Container parent) {
        for (Component c : parent.getComponents()) {
            if (c instanceof JMenuBar) {
                iconComponents.add(c);
                for (Component menu : ((JMenuBar) c).getComponents()) {
                    iconComponents.add(menu);
                }
            } else if (c instanceof Container) {
                collectIconComponents((Container) c);
            }
        }
    }

    private void unhookWindowIcon() {
        for (Component c : iconComponents) {
            c.removeMouseListener(iconClickHandler);
        }
        iconComponents.clear();
    }
}
