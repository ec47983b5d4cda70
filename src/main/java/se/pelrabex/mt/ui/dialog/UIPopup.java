package se.pelrabex.mt.ui.dialog;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.AbstractBorder;

import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * An undecorated, modeless dialog used as a rich popup. Shown with
 * {@link #show(Component, int, int)} it points with an arrow at the given
 * spot, on the side chosen with {@link #setPreferredArrowDirection} (or the
 * opposite one when there is no room).
 * <p>
 * Subclasses fill the content pane as in any dialog. Below the content the
 * popup may show OK/Cancel buttons and a Close button. Enter runs the
 * root pane action {@code "confirm"} and Escape the action {@code "cancel"};
 * by default these close the popup confirmed and cancelled. A popup is
 * closed through {@link #close(boolean)}, which calls {@link #onConfirm()}
 * or {@link #onCancel()}; a hideable popup also closes when it loses the
 * focus to a window other than its own child windows, calling
 * {@link #onHide()}. In all cases the popup is disposed afterwards.
 */
public abstract class UIPopup extends JDialog {

    private static final int ARROW_LENGTH = 10;
    private static final int ARROW_HALF_WIDTH = 9;
    private static final int CORNER_RADIUS = 8;
    private static final int PADDING = 4;

    private final BubbleBorder bubble = new BubbleBorder();
    private final Action confirmAction;
    private final Action cancelAction;
    private final JPanel buttonBar;

    private boolean hideable;
    private boolean closing;
    private ShapeTools.Direction preferredArrowDirection = ShapeTools.Direction.TOP;
    /** The point on screen the popup points at, or null if it was not shown anchored. */
    private Point anchor;

    /**
     * A popup owned by the active window, hidden when it loses the focus.
     *
     * @param showButtons whether OK and Cancel buttons are shown
     */
    public UIPopup(boolean showButtons) {
        this(activeWindow(), showButtons, true, false);
    }

    /**
     * A popup owned by the active window.
     *
     * @param showButtons whether OK and Cancel buttons are shown
     * @param hideable    whether the popup closes when it loses the focus
     */
    public UIPopup(boolean showButtons, boolean hideable) {
        this(activeWindow(), showButtons, hideable, false);
    }

    /**
     * A popup owned by the active window.
     *
     * @param showButtons     whether OK and Cancel buttons are shown
     * @param hideable        whether the popup closes when it loses the focus
     * @param showCloseButton whether a Close button is shown
     */
    public UIPopup(boolean showButtons, boolean hideable, boolean showCloseButton) {
        this(activeWindow(), showButtons, hideable, showCloseButton);
    }

    /**
     * @param parent      the owner of the popup, may be null
     * @param showButtons whether OK and Cancel buttons are shown
     * @param hideable    whether the popup closes when it loses the focus
     */
    public UIPopup(Window parent, boolean showButtons, boolean hideable) {
        this(parent, showButtons, hideable, false);
    }

    private UIPopup(Window parent, boolean showButtons, boolean hideable, boolean showCloseButton) {
        super(parent, ModalityType.MODELESS);
        this.hideable = hideable;
        setUndecorated(true);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        confirmAction = new AbstractAction(UIManager.getString("OptionPane.okButtonText", getLocale())) {
            @Override
            public void actionPerformed(ActionEvent e) {
                close(true);
            }
        };
        cancelAction = new AbstractAction(UIManager.getString("OptionPane.cancelButtonText", getLocale())) {
            @Override
            public void actionPerformed(ActionEvent e) {
                close(false);
            }
        };

        JRootPane root = getRootPane();
        root.setWindowDecorationStyle(JRootPane.NONE);
        root.setOpaque(true);
        root.setBackground(UIManager.getColor("Panel.background"));
        root.setBorder(bubble);
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "confirm");
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        root.getActionMap().put("confirm", confirmAction);
        root.getActionMap().put("cancel", cancelAction);

        if (showButtons || showCloseButton) {
            buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 4));
            buttonBar.setOpaque(false);
            if (showButtons) {
                JButton ok = new JButton(confirmAction);
                buttonBar.add(ok);
                buttonBar.add(new JButton(cancelAction));
                root.setDefaultButton(ok);
            }
            if (showCloseButton) {
                buttonBar.add(new JButton(new AbstractAction(UIManager.getString(
                        "InternalFrameTitlePane.closeButtonText", getLocale())) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        close(false);
                    }
                }));
            }
            root.getLayeredPane().add(buttonBar, JLayeredPane.FRAME_CONTENT_LAYER);
        } else {
            buttonBar = null;
        }
        root.setLayout(new PopupRootLayout(root));

        addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowLostFocus(WindowEvent e) {
                if (UIPopup.this.hideable && !closing && isVisible() && !isOwnWindow(e.getOppositeWindow())) {
                    hidePopup();
                }
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close(false);
            }
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                updateWindowShape();
            }
        });
    }

    /**
     * Called when the popup is closed confirmed.
     */
    protected abstract void onConfirm();

    /**
     * Called when the popup is closed without confirmation.
     */
    protected abstract void onCancel();

    /**
     * Called when a hideable popup closes because it lost the focus.
     */
    protected abstract void onHide();

    /**
     * Hides the popup, calls {@link #onConfirm()} or {@link #onCancel()},
     * and disposes the popup.
     *
     * @param confirmed whether the user confirmed the popup
     */
    public void close(boolean confirmed) {
        if (closing) {
            return;
        }
        closing = true;
        setVisible(false);
        if (confirmed) {
            onConfirm();
        } else {
            onCancel();
        }
        if (isDisplayable()) {
            dispose();
        }
    }

    /**
     * Sets whether the popup closes when it loses the focus. Switch it off
     * while the popup opens windows of its own that are not owned by it.
     */
    public void setHideable(boolean hideable) {
        this.hideable = hideable;
    }

    /**
     * Keeps the popup in place after its size changed (typically after
     * {@code pack()}): an anchored popup keeps pointing at its spot, any
     * other keeps the location of {@code oldBounds}. The popup is moved
     * into the screen if it no longer fits.
     */
    public void reposition(Rectangle oldBounds) {
        if (anchor != null) {
            placeAt(anchor);
        } else {
            Rectangle b = new Rectangle(oldBounds.x, oldBounds.y, getWidth(), getHeight());
            Rectangle screen = usableScreenBounds(oldBounds.getLocation());
            b.x = Math.max(screen.x, Math.min(b.x, screen.x + screen.width - b.width));
            b.y = Math.max(screen.y, Math.min(b.y, screen.y + screen.height - b.height));
            setLocation(b.x, b.y);
        }
    }

    /**
     * Sets the side of the popup that carries the arrow: TOP places the
     * popup below its spot, LEFT to the right of it, and so on. CENTER shows
     * no arrow and centres the popup on its spot.
     */
    public void setPreferredArrowDirection(ShapeTools.Direction d) {
        preferredArrowDirection = d == null ? ShapeTools.Direction.TOP : d;
        if (anchor != null && isVisible()) {
            placeAt(anchor);
        }
    }

    /**
     * Shows the popup pointing at the point (x, y) of the invoker.
     */
    public void show(Component invoker, int x, int y) {
        Point p = new Point(x, y);
        if (invoker != null && invoker.isShowing()) {
            Point origin = invoker.getLocationOnScreen();
            p.translate(origin.x, origin.y);
        }
        closing = false;
        anchor = p;
        bubble.setArrow(preferredArrowDirection, 0);
        pack();
        placeAt(p);
        setVisible(true);
    }

    /**
     * Enables or disables the OK button and the Enter key.
     */
    public void setConfirmButtonEnabled(boolean enabled) {
        confirmAction.setEnabled(enabled);
    }

    private void hidePopup() {
        closing = true;
        setVisible(false);
        onHide();
        if (isDisplayable()) {
            dispose();
        }
    }

    private boolean isOwnWindow(Window w) {
        for (Window owner = w; owner != null; owner = owner.getOwner()) {
            if (owner == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * Places the popup so that its arrow points at {@code p} (screen
     * coordinates), flipping the arrow side when the popup does not fit.
     */
    private void placeAt(Point p) {
        Rectangle screen = usableScreenBounds(p);
        ShapeTools.Direction side = preferredArrowDirection;
        Dimension size = withArrow(side);
        switch (side) {
            case TOP:
                if (p.y + size.height > screen.y + screen.height && p.y - size.height >= screen.y) {
                    side = ShapeTools.Direction.BOTTOM;
                }
                break;
            case BOTTOM:
                if (p.y - size.height < screen.y && p.y + size.height <= screen.y + screen.height) {
                    side = ShapeTools.Direction.TOP;
                }
                break;
            case LEFT:
                if (p.x + size.width > screen.x + screen.width && p.x - size.width >= screen.x) {
                    side = ShapeTools.Direction.RIGHT;
                }
                break;
            case RIGHT:
                if (p.x - size.width < screen.x && p.x + size.width <= screen.x + screen.width) {
                    side = ShapeTools.Direction.LEFT;
                }
                break;
            default:
                break;
        }
        size = withArrow(side);
        int x;
        int y;
        switch (side) {
            case TOP:
                x = p.x - size.width / 2;
                y = p.y;
                break;
            case BOTTOM:
                x = p.x - size.width / 2;
                y = p.y - size.height;
                break;
            case LEFT:
                x = p.x;
                y = p.y - size.height / 2;
                break;
            case RIGHT:
                x = p.x - size.width;
                y = p.y - size.height / 2;
                break;
            default:
                x = p.x - size.width / 2;
                y = p.y - size.height / 2;
                break;
        }
        x = Math.max(screen.x, Math.min(x, screen.x + screen.width - size.width));
        y = Math.max(screen.y, Math.min(y, screen.y + screen.height - size.height));
        boolean horizontalEdge = side == ShapeTools.Direction.TOP || side == ShapeTools.Direction.BOTTOM;
        int offset = horizontalEdge ? p.x - x : p.y - y;
        int length = horizontalEdge ? size.width : size.height;
        int min = CORNER_RADIUS + ARROW_HALF_WIDTH;
        offset = Math.max(min, Math.min(offset, length - min));
        bubble.setArrow(side, offset);
        setBounds(x, y, size.width, size.height);
        getRootPane().revalidate();
        updateWindowShape();
        repaint();
    }

    /**
     * The window size needed when the arrow is on {@code side}.
     */
    private Dimension withArrow(ShapeTools.Direction side) {
        Insets current = bubble.getBorderInsets(getRootPane());
        Dimension size = getSize();
        int w = size.width - current.left - current.right;
        int h = size.height - current.top - current.bottom;
        ShapeTools.Direction old = bubble.side;
        int oldOffset = bubble.offset;
        bubble.setArrow(side, 0);
        Insets in = bubble.getBorderInsets(getRootPane());
        bubble.setArrow(old, oldOffset);
        return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
    }

    private Rectangle usableScreenBounds(Point p) {
        GraphicsConfiguration gc = null;
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            GraphicsConfiguration candidate = device.getDefaultConfiguration();
            if (candidate.getBounds().contains(p)) {
                gc = candidate;
                break;
            }
        }
        if (gc == null) {
            gc = getGraphicsConfiguration();
        }
        Rectangle bounds = gc.getBounds();
        Insets in = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        return new Rectangle(bounds.x + in.left, bounds.y + in.top,
                bounds.width - in.left - in.right, bounds.height - in.top - in.bottom);
    }

    private void updateWindowShape() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        GraphicsDevice device = getGraphicsConfiguration().getDevice();
        if (!device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT)) {
            return;
        }
        try {
            setShape(bubble.createShape(getWidth(), getHeight(), true));
        } catch (UnsupportedOperationException | IllegalStateException ex) {
            // Shaped windows are an optional platform feature; the popup stays rectangular.
        }
    }

    private static Window activeWindow() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }

    /**
     * The outline of the popup: a rounded rectangle with an optional arrow
     * on one side. Its insets make room for the arrow.
     */
    private static final class BubbleBorder extends AbstractBorder {

        private ShapeTools.Direction side = ShapeTools.Direction.CENTER;
        private int offset;

        void setArrow(ShapeTools.Direction side, int offset) {
            this.side = side;
            this.offset = offset;
        }

        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            int base = 1 + PADDING;
            insets.set(base, base, base, base);
            switch (side) {
                case TOP:
                    insets.top += ARROW_LENGTH;
                    break;
                case BOTTOM:
                    insets.bottom += ARROW_LENGTH;
                    break;
                case LEFT:
                    insets.left += ARROW_LENGTH;
                    break;
                case RIGHT:
                    insets.right += ARROW_LENGTH;
                    break;
                default:
                    break;
            }
            return insets;
        }

        /**
         * The bubble for a component of the given size. The outline shape
         * covers every pixel the border draws; the other shape is the line
         * the border strokes.
         */
        Shape createShape(int width, int height, boolean outline) {
            double grow = outline ? 0.5 : 0;
            double x = 0.5 - grow;
            double y = 0.5 - grow;
            double w = width - 1 + 2 * grow;
            double h = height - 1 + 2 * grow;
            switch (side) {
                case TOP:
                    y += ARROW_LENGTH;
                    h -= ARROW_LENGTH;
                    break;
                case BOTTOM:
                    h -= ARROW_LENGTH;
                    break;
                case LEFT:
                    x += ARROW_LENGTH;
                    w -= ARROW_LENGTH;
                    break;
                case RIGHT:
                    w -= ARROW_LENGTH;
                    break;
                default:
                    break;
            }
            Area area = new Area(new RoundRectangle2D.Double(x, y, w, h, 2 * CORNER_RADIUS, 2 * CORNER_RADIUS));
            Path2D.Double arrow = new Path2D.Double();
            switch (side) {
                case TOP:
                    arrow.moveTo(offset - ARROW_HALF_WIDTH, y + 1);
                    arrow.lineTo(offset, y - ARROW_LENGTH);
                    arrow.lineTo(offset + ARROW_HALF_WIDTH, y + 1);
                    break;
                case BOTTOM:
                    arrow.moveTo(offset - ARROW_HALF_WIDTH, y + h - 1);
                    arrow.lineTo(offset, y + h + ARROW_LENGTH);
                    arrow.lineTo(offset + ARROW_HALF_WIDTH, y + h - 1);
                    break;
                case LEFT:
                    arrow.moveTo(x + 1, offset - ARROW_HALF_WIDTH);
                    arrow.lineTo(x - ARROW_LENGTH, offset);
                    arrow.lineTo(x + 1, offset + ARROW_HALF_WIDTH);
                    break;
                case RIGHT:
                    arrow.moveTo(x + w - 1, offset - ARROW_HALF_WIDTH);
                    arrow.lineTo(x + w + ARROW_LENGTH, offset);
                    arrow.lineTo(x + w - 1, offset + ARROW_HALF_WIDTH);
                    break;
                default:
                    return area;
            }
            arrow.closePath();
            area.add(new Area(arrow));
            return area;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.translate(x, y);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Shape shape = createShape(width, height, false);
                g2.setColor(c.getBackground());
                g2.fill(shape);
                g2.setColor(UIColorScheme.PELRABEX_WINDOW_BORDER);
                g2.setStroke(new BasicStroke(1f));
                g2.draw(shape);
            } finally {
                g2.dispose();
            }
        }
    }

    /**
     * Lays out the root pane: the content pane above the button bar, both
     * inside the bubble border.
     */
    private final class PopupRootLayout implements LayoutManager2 {

        private final JRootPane root;

        PopupRootLayout(JRootPane root) {
            this.root = root;
        }

        private int barHeight() {
            return buttonBar != null && buttonBar.isVisible() ? buttonBar.getPreferredSize().height : 0;
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            Dimension content = root.getContentPane().getPreferredSize();
            return addBarAndInsets(content, buttonBar == null ? null : buttonBar.getPreferredSize());
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            Dimension content = root.getContentPane().getMinimumSize();
            return addBarAndInsets(content, buttonBar == null ? null : buttonBar.getMinimumSize());
        }

        @Override
        public Dimension maximumLayoutSize(Container target) {
            return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        private Dimension addBarAndInsets(Dimension content, Dimension bar) {
            Insets in = root.getInsets();
            int w = content.width;
            int h = content.height;
            if (bar != null && buttonBar.isVisible()) {
                w = Math.max(w, bar.width);
                h += bar.height;
            }
            return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
        }

        @Override
        public void layoutContainer(Container parent) {
            Insets in = root.getInsets();
            int w = root.getWidth() - in.left - in.right;
            int h = root.getHeight() - in.top - in.bottom;
            root.getLayeredPane().setBounds(in.left, in.top, w, h);
            root.getGlassPane().setBounds(in.left, in.top, w, h);
            int bar = barHeight();
            root.getContentPane().setBounds(0, 0, w, h - bar);
            if (buttonBar != null) {
                buttonBar.setBounds(0, h - bar, w, bar);
            }
        }

        @Override
        public void addLayoutComponent(Component comp, Object constraints) {
        }

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public float getLayoutAlignmentX(Container target) {
            return 0.5f;
        }

        @Override
        public float getLayoutAlignmentY(Container target) {
            return 0.5f;
        }

        @Override
        public void invalidateLayout(Container target) {
        }
    }
}
