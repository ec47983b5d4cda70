/*
 * Tracks whether a lock obtained through this object is still running, and for how long.
 * aquireLock and releaseLock send their request to the model on a SwingWorker background thread.
 * They change the fields only in done, on the event thread, and fireChange then notifies the
 * ChangeListeners. The remaining time comes from the stored duration and the local clock, so
 * isLocked turns false when the duration elapses, without any server call or event.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;

/**
 * Keeps track of the lock state of a model.
 *
 *
 */
public class LockState {

    public enum LockDuration {

        /**
         * Durations are in milliseconds with short display titles; for example, FIVE_MINUTES is 5
         * × 60 × 1000 = 300000 ms.
         */
        FIVE_MINUTES(5 * 60 * 1000L, "5m"),
        TEN_MINUTES(10 * 60 * 1000L, "10m"),
        THIRTY_MINUTES(30 * 60 * 1000L, "30m"),
        ONE_HOUR(60 * 60 * 1000L, "1h");

        private final long time;
        private final String title;

        LockDuration(long time, String title) {
            this.time = time;
            this.title = title;
        }

        public long getTime() {
            return time;
        }

        public String getTitle() {
            return title;
        }
    }
    private final EventListenerList listeners = new EventListenerList();
    /**
     * Null means no lock has been acquired yet or the last one was released.
     */
    private LockDuration duration;
    /**
     * Local clock time, in milliseconds, at which the acquire reply was handled on the event
     * thread, not when the request was sent.
     */
    private long lockedAt;
    private MTCompleteModel model;
    /**
     * Optional. Without it, a remote change failure during acquire is rethrown on the event thread
     * instead of reported.
     */
    private MTRemoteChangeHandler errorHandler;

    public LockState(MTCompleteModel model) {
        this.model = model;
    }

    public void setModel(MTCompleteModel model) {
        this.model = model;
    }

    public void setErrorHandler(MTRemoteChangeHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    public void addChangeListener(ChangeListener cl) {
        listeners.add(ChangeListener.class, cl);
    }

    public void removeChangeListener(ChangeListener cl) {
        listeners.remove(ChangeListener.class, cl);
    }

    /**
     * Is the model locked?
     *
     * @return
     */
    public boolean isLocked() {
        return getRemainingTime() > 0;
    }

    /**
     * How long shall we lock the model for?
     *
     * @return
     */
    public LockDuration getLockDuration() {
        // Returns FIVE_MINUTES whatever the current state.
        return LockDuration.FIVE_MINUTES;
    }

    /**
     * How many milliseconds left on current lock?
     *
     * @return
     */
    public long getRemainingTime() {
        if (duration == null) {
            return 0;
        }
        // Example: with FIVE_MINUTES and 120000 ms since lockedAt, 300000 − 120000 = 180000 ms
        // remain. Once more than 300000 ms have passed the difference is negative and is clamped
        // to 0.
        long time = duration.getTime() - (System.currentTimeMillis() - lockedAt);
        return Math.max(0, time);
    }

    /**
     * Aquire lock for a given duration.
     *
     * @param duration how long to lock for
     */
    public void aquireLock(LockState.LockDuration duration) {
        new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                model.lock(duration.getTime());
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    // State changes only after get() succeeds, so a failed request leaves the
                    // previous duration and lockedAt untouched and fires no change.
                    LockState.this.duration = duration;
                    lockedAt = System.currentTimeMillis();
                    fireChange();
                } catch (ExecutionException ex) {
                    Throwable cause = ex.getCause();
                    // A MTRemoteChangeException goes to the error handler when one is set. Any
                    // other cause, or one arriving with no handler set, is rethrown inside a
                    // RuntimeException on the event thread.
                    if (errorHandler != null && cause instanceof MTRemoteChangeException) {
                        errorHandler.remoteChangeException((MTRemoteChangeException) cause);
                    } else {
                        throw new RuntimeException(ex.getCause());
                    }
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }

        }.execute();
    }

    /**
     * Release the lock.
     */
    public void releaseLock() {
        new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                model.releaseLock();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                } finally {
                    // Cleared in finally, so this object reports unlocked and listeners are told
                    // even when the release request failed and was only logged.
                    duration = null;
                    fireChange();
                }
            }

        }.execute();
    }

    private void fireChange() {
        // Deferred with invokeLater, so listeners run on the event thread after the current call
        // returns. Each listener receives one event whose source is this LockState.
        SwingUtilities.invokeLater(() -> {
            ChangeEvent evt = new ChangeEvent(LockState.this);
            for (ChangeListener cl : listeners.getListeners(ChangeListener.class)) {
                cl.stateChanged(evt);
            }
        });
    }
}
