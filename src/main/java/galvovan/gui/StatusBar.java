package galvovan.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.ui.UIProgressBar;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * The status bar at the bottom of the main window. It shows texts by key on
 * the left (current user, repository and workspace), the actions running in
 * the background, and the status icons of the shell and its extensions on
 * the right.
 * <p>
 * Used on the event dispatch thread, except {@link #isRunningActions()} and
 * {@link #getRunningActionDescriptions()}, which may be called from any
 * thread.
 */
public class StatusBar extends JPanel {

    private static final Logger LOG = Logger.getLogger(StatusBar.class.getName());

    /** How often a running action is checked for being done, in ms. */
    private static final int POLL_MILLIS = 250;

    private static final int PROGRESS_WIDTH = 80;

    private final JPanel texts = new JPanel(new FlowLayout(FlowLayout.LEADING, 12, 0));
    private final JPanel progresses = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 0));
    private final JPanel icons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 4, 0));

    private final Map<String, JLabel> textLabels = new LinkedHashMap<>();
    private final Map<Shell.StatusIcon, IconEntry> iconEntries = new IdentityHashMap<>();
    private final List<RunningAction> running = new CopyOnWriteArrayList<>();

    StatusBar() {
        super(new BorderLayout());
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, UIColorScheme.PELRABEX_BORDER_COLOR),
                BorderFactory.createEmptyBorder(3, 2, 3, 6)));
        texts.setOpaque(false);
        progresses.setOpaque(false);
        icons.setOpaque(false);

        JPanel east = new JPanel(new BorderLayout());
        east.setOpaque(false);
        east.add(progresses, BorderLayout.CENTER);
        east.add(icons, BorderLayout.EAST);

        add(texts, BorderLayout.CENTER);
        add(east, BorderLayout.EAST);
    }

    /**
     * Shows a text, replacing the text shown for the same key.
     *
     * @param key  what the text is about, e.g. "current-user"
     * @param text the text
     */
    public void showText(String key, String text) {
        JLabel label = textLabels.get(key);
        if (label == null) {
            label = new JLabel();
            textLabels.put(key, label);
            texts.add(label);
        }
        label.setText(text);
        texts.revalidate();
        texts.repaint();
    }

    /**
     * Removes the text shown for a key, if any.
     */
    public void removeText(String key) {
        JLabel label = textLabels.remove(key);
        if (label != null) {
            texts.remove(label);
            texts.revalidate();
            texts.repaint();
        }
    }

    /**
     * Shows a status icon until it is removed. The icon is told where its
     * popups go, and the bar follows its "visible" and "icon" properties.
     * An icon that is already shown is left as it is.
     */
    public void showIcon(Shell.StatusIcon icon) {
        if (iconEntries.containsKey(icon)) {
            return;
        }
        IconEntry entry = new IconEntry(icon);
        iconEntries.put(icon, entry);
        icons.add(entry.label);
        icon.setPopupUtil(entry);
        icon.addPropertyChangeListener(entry.listener);
        icons.revalidate();
        icons.repaint();
    }

    /**
     * Removes a status icon shown with {@link #showIcon(Shell.StatusIcon)}.
     */
    public void removeIcon(Shell.StatusIcon icon) {
        IconEntry entry = iconEntries.remove(icon);
        if (entry != null) {
            icon.removePropertyChangeListener(entry.listener);
            icons.remove(entry.label);
            icons.revalidate();
            icons.repaint();
        }
    }

    /**
     * Shows a progress. Only a progress that is also a {@link Future} can be
     * followed; it is shown like {@link #showProgress(Future, String)}, with
     * its string form as description.
     */
    public void showProgress(Shell.StatusProgress progress) {
        if (progress instanceof Future) {
            showProgress((Future) progress, progress.toString());
        } else {
            LOG.log(Level.WARNING, "Cannot follow the progress {0}: it is not a Future", progress);
        }
    }

    /**
     * Shows a running action until its task is done. A SwingWorker's
     * progress is shown once it reports some; other tasks show an
     * indeterminate progress.
     *
     * @param f    the task
     * @param text describes the task
     */
    public void showProgress(Future f, String text) {
        if (f.isDone()) {
            return;
        }
        RunningAction action = new RunningAction(f, text);
        running.add(action);
        progresses.add(action.panel);
        progresses.revalidate();
        progresses.repaint();
        action.timer.start();
    }

    /**
     * @return true while a task shown with a progress is not done
     */
    public boolean isRunningActions() {
        return !running.isEmpty();
    }

    /**
     * @return the descriptions of the tasks that are not done, oldest first
     */
    public Collection<String> getRunningActionDescriptions() {
        List<String> descriptions = new ArrayList<>();
        for (RunningAction action : running) {
            descriptions.add(action.description);
        }
        return descriptions;
    }

    private void finished(RunningAction action) {
        action.timer.stop();
        running.remove(action);
        progresses.remove(action.panel);
        progresses.revalidate();
        progresses.repaint();
    }

    /**
     * A shown status icon: its label, the listener on the icon, and where
     * its popups go (the upper right corner of the label).
     */
    private static final class IconEntry implements Shell.PopupUtil {

        private final JLabel label = new JLabel();
        private final PropertyChangeListener listener;

        IconEntry(Shell.StatusIcon icon) {
            label.setIcon(icon.getIcon());
            label.setVisible(icon.isVisible());
            if (icon.isClickable()) {
                label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                label.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        if (SwingUtilities.isLeftMouseButton(e)) {
                            icon.clicked();
                        }
                    }
                });
            }
            listener = evt -> {
                Runnable update = () -> {
                    if ("visible".equals(evt.getPropertyName())) {
                        label.setVisible(icon.isVisible());
                    } else if ("icon".equals(evt.getPropertyName())) {
                        label.setIcon(icon.getIcon());
                    }
                    if (label.getParent() != null) {
                        label.getParent().revalidate();
                        label.getParent().repaint();
                    }
                };
                if (SwingUtilities.isEventDispatchThread()) {
                    update.run();
                } else {
                    SwingUtilities.invokeLater(update);
                }
            };
        }

        @Override
        public Component getComponent() {
            return label;
        }

        @Override
        public Point getLocation() {
            return new Point(label.getWidth(), 0);
        }
    }

    /**
     * A task shown in the bar until it is done.
     */
    private final class RunningAction {

        private final String description;
        private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
        private final UIProgressBar bar = new UIProgressBar();
        private final Timer timer;

        RunningAction(Future task, String description) {
            this.description = description;
            panel.setOpaque(false);
            bar.setIndeterminate(true);
            bar.setPreferredSize(new Dimension(PROGRESS_WIDTH, bar.getPreferredSize().height));
            panel.add(new JLabel(description));
            panel.add(bar);
            timer = new Timer(POLL_MILLIS, e -> {
                if (task.isDone()) {
                    finished(this);
                } else if (task instanceof SwingWorker && ((SwingWorker) task).getProgress() > 0) {
                    bar.setIndeterminate(false);
                    bar.setValue(((SwingWorker) task).getProgress());
                }
            });
        }
    }
}
