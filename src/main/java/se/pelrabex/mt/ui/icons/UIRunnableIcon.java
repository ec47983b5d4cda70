package se.pelrabex.mt.ui.icons;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.Timer;

/**
 * An icon that shows an animation while it is running. A running icon
 * advances its frame on a Swing timer and repaints the components that
 * show it: the targets given to {@link #start(Component[])}, and every
 * component a {@link UIAnimatedIcon} wrapping this icon was painted on.
 * Subclasses paint the current frame, see {@link #getFrame()}.
 */
public abstract class UIRunnableIcon implements Icon {

    private final Timer timer;
    private final Map<Component, Boolean> targets = new WeakHashMap<>();
    private final Map<Component, Rectangle> paintedAreas = new WeakHashMap<>();
    private Timer stopTimer;
    private int frame;

    /**
     * @param frameDelay milliseconds between two frames
     */
    protected UIRunnableIcon(int frameDelay) {
        timer = new Timer(frameDelay, e -> nextFrame());
        timer.setRepeats(true);
    }

    /**
     * Starts the animation. Components showing the icon through a
     * {@link UIAnimatedIcon} are repainted on every frame.
     */
    public void start() {
        cancelPendingStop();
        if (!timer.isRunning()) {
            timer.start();
        }
    }

    /**
     * Starts the animation and repaints the given components on every frame.
     */
    public void start(Component[] repaintTargets) {
        if (repaintTargets != null) {
            for (Component c : repaintTargets) {
                if (c != null) {
                    targets.put(c, Boolean.TRUE);
                }
            }
        }
        start();
    }

    /**
     * Stops the animation immediately and resets it to its first frame.
     */
    public void stop() {
        cancelPendingStop();
        timer.stop();
        frame = 0;
        repaintTargets();
        targets.clear();
        paintedAreas.clear();
    }

    /**
     * Lets the animation run for another {@code delayMillis} milliseconds,
     * then stops it and notifies {@code onStopped}.
     */
    public void stop(int delayMillis, ActionListener onStopped) {
        cancelPendingStop();
        stopTimer = new Timer(Math.max(0, delayMillis), e -> {
            stop();
            if (onStopped != null) {
                onStopped.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "stopped"));
            }
        });
        stopTimer.setRepeats(false);
        stopTimer.start();
    }

    /**
     * @return whether the animation is running
     */
    public boolean isRunning() {
        return timer.isRunning();
    }

    /**
     * @return the number of frames shown since the animation was started
     */
    protected int getFrame() {
        return frame;
    }

    /**
     * Remembers that the icon was painted on {@code host} within
     * {@code area} (host coordinates), so that area is repainted with the
     * next frames while the icon runs.
     */
    void paintedOn(Component host, Rectangle area) {
        if (isRunning() && host != null) {
            Rectangle known = paintedAreas.get(host);
            paintedAreas.put(host, known == null ? new Rectangle(area) : known.union(area));
        }
    }

    private void nextFrame() {
        frame++;
        repaintTargets();
    }

    private void repaintTargets() {
        for (Component c : new ArrayList<>(targets.keySet())) {
            c.repaint();
        }
        List<Map.Entry<Component, Rectangle>> areas = new ArrayList<>(paintedAreas.entrySet());
        paintedAreas.clear();
        for (Map.Entry<Component, Rectangle> area : areas) {
            Rectangle r = area.getValue();
            area.getKey().repaint(r.x, r.y, r.width, r.height);
        }
    }

    private void cancelPendingStop() {
        if (stopTimer != null) {
            stopTimer.stop();
            stopTimer = null;
        }
    }
}
