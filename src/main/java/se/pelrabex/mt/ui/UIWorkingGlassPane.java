/*
 * Blocks a window while work runs: it paints a translucent white veil with a busy indicator in the
 * centre, shows the wait cursor and consumes mouse and key input. Showing the pane remembers the
 * current focus owner, starts the indicator and takes focus. Hiding it stops the indicator and
 * gives focus back to the remembered component, so focusOwnerBefore is only set between those two
 * transitions.
 */
package se.pelrabex.mt.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;

import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

/**
 * Glass pane shown while the application is busy. While visible it dims the
 * window, shows a running busy indicator in its centre, shows the wait
 * cursor, and keeps mouse and keyboard input away from the window below.
 */
public class UIWorkingGlassPane extends JComponent {

    /**
     * Alpha 120 of 255 lets the window below show through.
     */
    private static final Color VEIL = new Color(255, 255, 255, 120);

    private final UIBarsLoadIcon ticker = new UIBarsLoadIcon(new Dimension(32, 32), 3);
    private Component focusOwnerBefore;

    public UIWorkingGlassPane() {
        setOpaque(false);
        setFocusable(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // An empty adapter is enough: once any mouse listener is registered, Swing sends the mouse
        // events to this pane rather than to the components below.
        MouseAdapter swallow = new MouseAdapter() {
        };
        addMouseListener(swallow);
        addMouseMotionListener(swallow);
        addMouseWheelListener(swallow);
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                e.consume();
            }

            @Override
            public void keyReleased(KeyEvent e) {
                e.consume();
            }

            @Override
            public void keyTyped(KeyEvent e) {
                e.consume();
            }
        });
        // Without this, Tab and Shift+Tab would move focus out of the pane instead of reaching the
        // key listener.
        setFocusTraversalKeysEnabled(false);
    }

    @Override
    public void setVisible(boolean visible) {
        // Acting only on a real change means repeated calls neither save the focus owner again nor
        // restart the indicator.
        boolean wasVisible = isVisible();
        super.setVisible(visible);
        if (visible && !wasVisible) {
            // Must be read before requestFocusInWindow, which would otherwise make this pane the
            // saved owner.
            focusOwnerBefore = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            ticker.start(new Component[]{this});
            requestFocusInWindow();
        } else if (!visible && wasVisible) {
            ticker.stop();
            // Focus is handed back only if that component is still on screen.
            if (focusOwnerBefore != null && focusOwnerBefore.isShowing()) {
                focusOwnerBefore.requestFocusInWindow();
            }
            focusOwnerBefore = null;
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(VEIL);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Centres the icon: a 400-pixel width and a 32-pixel icon give x = 184.
        int x = (getWidth() - ticker.getIconWidth()) / 2;
        int y = (getHeight() - ticker.getIconHeight()) / 2;
        ticker.paintIcon(this, g, x, y);
    }
}
