package galvovan.util.progressbar;

import javax.swing.SwingUtilities;

/**
 * Carries the state of a long running task (title, text, progress) from the
 * thread doing the work to a {@link ProgressBarDialog}. The setters may be
 * called from any thread; the dialog is updated on the event dispatching
 * thread.
 */
public class DefaultProgressBarMediator {

    private String dialogTitle = "";
    private String progressText = "";
    private int progress;
    private boolean indeterminate;
    private boolean visible;
    private boolean disposed;
    private ProgressBarDialog dialog;

    public DefaultProgressBarMediator() {
    }

    public synchronized void setDialogTitle(String title) {
        dialogTitle = title;
        changed();
    }

    public synchronized void setProgressText(String text) {
        progressText = text;
        changed();
    }

    /**
     * @param progress the progress in percent, 0 to 100
     */
    public synchronized void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        changed();
    }

    /**
     * @param indeterminate true when the progress of the task is not known
     */
    public synchronized void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        changed();
    }

    public synchronized void showDialog() {
        visible = true;
        disposed = false;
        changed();
    }

    /**
     * Hides the dialog.
     *
     * @param dispose true to also release the dialog's window resources
     */
    public synchronized void hideDialog(boolean dispose) {
        visible = false;
        disposed = dispose;
        changed();
    }

    /**
     * Binds the dialog that shows this mediator's state.
     */
    synchronized void setDialog(ProgressBarDialog dialog) {
        this.dialog = dialog;
        changed();
    }

    synchronized String getDialogTitle() {
        return dialogTitle;
    }

    synchronized String getProgressText() {
        return progressText;
    }

    synchronized int getProgress() {
        return progress;
    }

    synchronized boolean isIndeterminate() {
        return indeterminate;
    }

    synchronized boolean isVisible() {
        return visible;
    }

    synchronized boolean isDisposed() {
        return disposed;
    }

    private void changed() {
        ProgressBarDialog target = dialog;
        if (target != null) {
            SwingUtilities.invokeLater(target::refresh);
        }
    }
}
