package se.pelrabex.mt.gui.shellnotification;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Keeps the notifications of the shell that the user has not read yet, and
 * shows each incoming notification for a while in the lower right corner of
 * the shell window.
 * <p>
 * A notification stays in the store until it is marked as read. One that is
 * not to be kept as unread ({@link ShellNotification#isShowAsUnread()}) also
 * goes away by itself when its timeout has passed. Closing the shown
 * notification marks it as read.
 * <p>
 * The store is used on the event dispatch thread only. State listeners are
 * called after every change with the store and the notification that came,
 * went or was read.
 */
public class ShellNotificationStore {

    /** How long a notification without a timeout of its own is shown. */
    private static final int DEFAULT_SHOW_MILLIS = 8000;

    /** Distance of the shown notification from the window corner. */
    private static final int GAP = 6;

    /** Room left for the status bar below the shown notification. */
    private static final int STATUS_BAR_HEIGHT = 28;

    private final Shell shell;
    private final List<ShellNotification> notes = new ArrayList<>();
    private final List<BiConsumer<ShellNotificationStore, ShellNotification>> stateListeners =
            new CopyOnWriteArrayList<>();

    private JWindow toast;

    /**
     * @param shell the shell whose window shows incoming notifications
     */
    public ShellNotificationStore(Shell shell) {
        this.shell = shell;
    }

    /**
     * Adds a listener that is called after every change of the store.
     */
    public void addStateListener(BiConsumer<ShellNotificationStore, ShellNotification> l) {
        stateListeners.add(l);
    }

    /**
     * @return the unread notifications, oldest first
     */
    public List<ShellNotification> getAll() {
        return Collections.unmodifiableList(new ArrayList<>(notes));
    }

    /**
     * Removes the notification from the store.
     */
    public void markAsRead(ShellNotification n) {
        if (notes.remove(n)) {
            fireStateChanged(n);
        }
    }

    /**
     * @return true if there are no unread notifications
     */
    public boolean isEmpty() {
        return notes.isEmpty();
    }

    /**
     * @return true if an unread notification has the category
     */
    public boolean hasNoteOfCategory(ShellNotification.Category c) {
        for (ShellNotification n : notes) {
            if (n.getCategory() == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a new notification and shows it. Must be called on the event
     * dispatch thread.
     */
    public void incomingMessage(ShellNotification n) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Not on the event dispatch thread");
        }
        notes.add(n);
        fireStateChanged(n);

        if (n.getTimeoutMillis() > 0 && !n.isShowAsUnread()) {
            Timer expiry = new Timer((int) Math.min(Integer.MAX_VALUE, n.getTimeoutMillis()),
                    e -> markAsRead(n));
            expiry.setRepeats(false);
            expiry.start();
        }
        show(n);
    }

    private void fireStateChanged(ShellNotification n) {
        for (BiConsumer<ShellNotificationStore, ShellNotification> l : stateListeners) {
            l.accept(this, n);
        }
    }

    /**
     * Shows the notification in the lower right corner of the shell window,
     * replacing the one shown before.
     */
    private void show(ShellNotification n) {
        JFrame frame = shell.getShellFrame();
        if (frame == null || !frame.isShowing()) {
            return;
        }
        hideToast();

        JWindow window = new JWindow(frame);
        toast = window;
        window.setFocusableWindowState(false);
        window.setLayout(new BorderLayout());
        JPanel container = new JPanel(new BorderLayout());
        container.setBorder(BorderFactory.createLineBorder(UIColorScheme.PELRABEX_ORANGE_MEDIUM, 1));
        window.add(container, BorderLayout.CENTER);

        Runnable close = () -> SwingUtilities.invokeLater(() -> {
            markAsRead(n);
            if (toast == window) {
                hideToast();
            }
        });
        ShellNotificationPane pane = new ShellNotificationPane(Collections.singletonList(n), p -> {
            if (toast != window || !frame.isShowing()) {
                return;
            }
            window.pack();
            JRootPane root = frame.getRootPane();
            Point corner = new Point(root.getWidth(), root.getHeight());
            SwingUtilities.convertPointToScreen(corner, root);
            Dimension size = window.getSize();
            window.setLocation(corner.x - size.width - GAP,
                    corner.y - size.height - GAP - STATUS_BAR_HEIGHT);
            window.setVisible(true);
        }, close);
        container.add(pane, BorderLayout.CENTER);

        long showMillis = n.getTimeoutMillis() > 0 ? n.getTimeoutMillis() : DEFAULT_SHOW_MILLIS;
        Timer hide = new Timer((int) Math.min(Integer.MAX_VALUE, showMillis), e -> {
            if (toast == window) {
                hideToast();
            }
        });
        hide.setRepeats(false);
        hide.start();
    }

    private void hideToast() {
        if (toast != null) {
            toast.setVisible(false);
            toast.dispose();
            toast = null;
        }
    }
}
