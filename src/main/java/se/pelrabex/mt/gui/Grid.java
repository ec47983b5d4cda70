package se.pelrabex.mt.gui;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class Grid {

    // /////////////////////////////////////////////////////////////////
    // PROPERTIES
    // /////////////////////////////////////////////////////////////////

    /**
     * Whether the grid function is currently on.
     */
    private boolean on;

    // Guards listenerCounter.
    private final Object countLock = new Object();

    private int listenerCounter = 0;

    /**
     * The size of the grid. This is the number of pixels we step when we apply
     * the grid.
     */
    private float size;

    /**
     * Forced enablement. Do not allow grid to be disabled if true.
     */
    private boolean force;

    /**
     * Whether the objects should be centered horizontally to the grid when
     * dropped.
     */
    private boolean horizontallyCentered;

    /**
     * Whether the objects should be centered vertically to the grid when
     * dropped.
     */
    private boolean verticallyCentered;

    private PropertyChangeSupport support = new PropertyChangeSupport(this);

    private static Grid grid;

    // /////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    // /////////////////////////////////////////////////////////////////

    /**
     * Return the instance of Grid.
     */
    public static Grid instance() {
        // Created on first call. The on state is read from the application profile at that moment.
        if (grid == null) {
            grid = new Grid();
        }
        return grid;
    }

    /**
     * Constructor.
     */
    private Grid() {
        // Defaults
        horizontallyCentered = true;
        verticallyCentered = true;

        // Get on state from application profile.
        this.on = ApplicationProfileDudemeister.instance().isGrid();
        this.force = false;
        // Default step of 21 pixels. getX, getY, getPoint and translate all divide by it.
        this.size = 21;
    }

    /**
     * Adds a <code>PropertyChangeListener</code> to the listener list. The
     * listener is registered for all properties.
     * 
     * @param listener
     *            the <code>PropertyChangeListener</code> to be added
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);

        synchronized (countLock) {
            // One counter serves both add methods and is lowered by both removes. The listener is
            // already registered when the exception is thrown.
            if (++listenerCounter > 1000) {
                throw new IllegalStateException(
                        "MemoryLeak: To many property listeners in Grid.");
            }
        }
    }

    /**
     * Removes a <code>PropertyChangeListener</code> from the listener list.
     * This removes a <code>PropertyChangeListener</code> that was registered for
     * all properties.
     * 
     * @param listener
     *            the <code>PropertyChangeListener</code> to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);

        synchronized (countLock) {
            listenerCounter--;
        }
    }

    /**
     * Adds a <code>PropertyChangeListener</code> for a specific property. The
     * listener will be invoked only when a call on <code>firePropertyChange</code>
     * names that specific property.
     * 
     * @param propertyName
     *            the name of the property to listen on
     * @param listener
     *            the <code>PropertyChangeListener</code> to be added
     */
    public void addPropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        support.addPropertyChangeListener(propertyName, listener);

        if (++listenerCounter > 1000) {
            throw new IllegalStateException(
                    "MemoryLeak: To many property listeners in Grid.");
        }
    }

    /**
     * Removes a <code>PropertyChangeListener</code> for a specific property.
     * 
     * @param propertyName
     *            the name of the property that was listened on
     * @param listener
     *            the <code>PropertyChangeListener</code> to be removed
     */
    public void removePropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        support.removePropertyChangeListener(propertyName, listener);

        synchronized (countLock) {
            listenerCounter--;
        }
    }

    /**
     * Set whether objects should always be centered to the grid horizontally.
     */
    public void setHorizontallyCentered(boolean b) {
        boolean old = horizontallyCentered;
        horizontallyCentered = b;
        // Listeners are notified only when old and new differ.
        support.firePropertyChange("horizontallyCentered", old,
                horizontallyCentered);
    }

    /**
     * Return whether objects should always be centered to the grid
     * horizontally.
     */
    public boolean isHorizontallyCentered() {
        return horizontallyCentered;
    }

    /**
     * Set whether objects should always be centered to the grid vertically.
     */
    public void setVerticallyCentered(boolean b) {
        boolean old = verticallyCentered;
        verticallyCentered = b;
        support.firePropertyChange("verticallyCentered", old,
                verticallyCentered);
    }

    /**
     * Return whether objects should always be centered to the grid vertically.
     */
    public boolean isVerticallyCentered() {
        return verticallyCentered;
    }

    /**
     * Retrun whether we are allowed to enable/disable grid.
     */
    public boolean canToggle() {
        // Force state?
        if (force) {
            // Forcing takes precedence over the profile's editability.
            return false;
        }

        return ApplicationProfileDudemeister.instance().getEditability(
                ApplicationPreference.Grid);
    }

    /**
     * Public method for enabling grid. A settings changed message is posted to
     * all listeners.
     */
    public void enable() {

        enable(true);

        if (ApplicationProfileDudemeister.instance().getEditability(
                ApplicationPreference.Grid)) {
            // Stores isOn() rather than true, so when canToggle refused the change the profile
            // keeps the state actually in effect.
            ApplicationProfileDudemeister.instance().setGrid(isOn());
        }
    }

    /**
     * Public method for disabling grid. A settings changed message is posted to
     * all listeners.
     */
    public void disable() {

        disable(true);

        if (ApplicationProfileDudemeister.instance().getEditability(
                ApplicationPreference.Grid)) {
            // Same as enable(): the state reached is stored, not the one requested.
            ApplicationProfileDudemeister.instance().setGrid(isOn());
        }
    }

    /**
     * Set forced state. If <code>force</code> is true grid is enabled until it
     * is forced to false.
     */
    public void setForced(boolean force) {
        this.force = force;

        if (!this.force && !ApplicationProfileDudemeister.instance().isGrid()) {
            disable();
        } else {
            // Skips the access check, so forcing turns the grid on even when the profile does not
            // let the user toggle it. Unforcing leaves it on only while the profile's grid setting
            // is on.
            enable(false);
        }
    }

    /**
     * Return whether grid mode is enabled or not.
     */
    public boolean isOn() {
        return on;
    }

    /**
     * Return grid size, i.e. the number of stepping pixels.
     */
    public int getSize() {
        return (int) size;
    }

    /**
     * Set grid size, i.e. the number of stepping pixels. A settings changed
     * message is posted to all listeners.
     */
    public void setSize(int size) {
        // Listeners receive the old size as an Integer and the new one as a Float.
        int old = (int) this.size;
        this.size = size;
        support.firePropertyChange("size", Integer.valueOf(old),
                Float.valueOf(this.size));
    }

    /**
     * Locks the supplied rectangle to the grid by whichever of its center or
     * edges is closest to a grid line.
     */
    public Rectangle lockToGrid(Rectangle r) {

        if (!on) {
            // When off, a copy is still returned, so callers may change the result without
            // affecting the argument.
            return new Rectangle(r);
        }

        return lock(r, false);
    }

    /**
     * Locks the center of the supplied rectangle to the grid.
     */
    public Rectangle lockCenterToGrid(Rectangle r) {

        if (!on) {
            return new Rectangle(r);
        }

        return lock(r, true);
    }

    /**
     * Locks the dimension to the grid.
     */
    public Dimension getDimension(Dimension d) {

        if (!on) {
            return new Dimension(d);
        }

        // Width and height snap like a point: at size 21, 30 x 50 becomes 21 x 42.
        Point p = getPoint(new Point(d.width, d.height));

        return new Dimension(p.x, p.y);
    }

    /**
     * Locks the point to the grid.
     */
    public Point getPoint(Point p) {
        int x = p.x;
        int y = p.y;

        if (on) {
            // Math.round on a float rounds halves up. With size 21, 30 gives 21, 32 gives 42 and
            // -10 gives 0.
            int ix = (int) (Math.round(x / size) * size);
            int iy = (int) (Math.round(y / size) * size);
            return new Point(ix, iy);
        } else {
            return new Point(x, y);
        }
    }

    /**
     * Locks the x value to the grid.
     */
    public int getX(int x) {

        if (on) {
            return (int) (Math.round(x / size) * size);
        } else {
            return x;
        }
    }

    /**
     * Locks the y value to the grid.
     */
    public int getY(int y) {

        if (on) {
            // Both axes share one step size, so y snaps exactly like x.
            return getX(y);
        } else {
            return y;
        }
    }

    /**
     * Locks the supplied point to the grid. The point itself is changed
     * rather than a new one returned.
     */
    public void translate(Point p) {
        // Changes p in place. When the grid is off, p is left as it was.
        int x = p.x;
        int y = p.y;

        if (on) {
            int ix = (int) (Math.round(x / size) * size);
            int iy = (int) (Math.round(y / size) * size);
            p.setLocation(ix, iy);
        }
    }

    // /////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    // /////////////////////////////////////////////////////////////////

    /**
     * Private method for enabling grid. A settings changed message is posted to
     * all listeners. This is only allowed if we have access rights!
     */
    private void enable(boolean check) {

        // With check false the access test is skipped, which setForced relies on.
        // PropertyChangeSupport notifies only when the value actually changes.
        if (check && !canToggle()) {
            return;
        }

        boolean old = on;
        on = true;
        support.firePropertyChange("on", old, on);
    }

    /**
     * Private method for disabling grid. A settings changed message is posted
     * to all listeners. This is only allowed if we have access rights!
     */
    private void disable(boolean check) {

        if (check && !canToggle()) {
            return;
        }

        boolean old = on;
        on = false;
        support.firePropertyChange("on", old, on);
    }

    /**
     * Lock a rectangle to the grid. The boolean parameter indicates whether
     * only the center of the rectangle is locked.
     */
    private Rectangle lock(Rectangle r, boolean toCenter) {

        // Works on a copy, so the caller's rectangle is never modified. On each axis it tries the
        // center and, unless toCenter, both edges, then shifts the rectangle by whichever snaps
        // with the smallest move. With size 21, x 10 and width 40: the center 30 moves 9, the left
        // edge 10 moves 10, and the right edge 50 moves 8. The right edge wins, so x becomes 42 -
        // 40 = 2.
        Rectangle newRect = new Rectangle(r);

        // Horizontal locking
        int[] xValues = new int[toCenter ? 1 : 3];
        xValues[0] = r.x + r.width / 2;
        if (!toCenter) {
            xValues[1] = r.x;
            xValues[2] = r.x + r.width;
        }

        // Calculate the distance to the closest x grid point
        int min = Integer.MAX_VALUE;
        int pos = 0;
        for (int i = 0; i < xValues.length; i++) {
            int tmp = Math.abs(getX(xValues[i]) - xValues[i]);
            // Strict comparison, so on a tie the earlier candidate wins: center, then left edge,
            // then right edge.
            if (tmp < min) {
                min = tmp;
                pos = i;
            }
        }

        // Align with grid
        if (pos == 0) {
            newRect.x = getX(xValues[0]) - r.width / 2;
        } else if (pos == 1) {
            newRect.x = getX(xValues[1]);
        } else {
            newRect.x = getX(xValues[2]) - r.width;
        }

        // Vertical locking
        int[] yValues = new int[toCenter ? 1 : 3];
        yValues[0] = r.y + r.height / 2;
        if (!toCenter) {
            yValues[1] = r.y;
            yValues[2] = r.y + r.height;
        }

        // Calculate the distance to the closest y grid point
        min = Integer.MAX_VALUE;
        pos = 0;
        for (int i = 0; i < yValues.length; i++) {
            int tmp = Math.abs(getY(yValues[i]) - yValues[i]);
            if (tmp < min) {
                min = tmp;
                pos = i;
            }
        }

        // Align with grid
        if (pos == 0) {
            newRect.y = getY(yValues[0]) - r.height / 2;
        } else if (pos == 1) {
            newRect.y = getY(yValues[1]);
        } else {
            newRect.y = getY(yValues[2]) - r.height;
        }

        return newRect;
    }

    public static void main(String[] args) {
    }
}
