/*
 * Shows a publication's progress on the wizard's last page and lets the user abort it. The wizard
 * sets both profiles and then calls start. The publish service then reports through the
 * ProgressCallback methods from its own thread, and every widget update is passed to the event
 * dispatch thread by onEDT. The volatile flags are shared between those threads: the abort button
 * and dispose set aborting, and the service reads it back through isUserAborting. A successful
 * finish records the target through rememberPublication.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;
import galvovan.publish.RecentPublications;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;

/**
 * Last page of the publish wizard: shows the progress of the publication
 * and lets the user abort it. The publish service reports to it from its
 * own thread. A finished publication is added to the repository's
 * {@link RecentPublications}.
 */
public class ProgressPanel extends JPanel implements ProgressCallback {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final JLabel heading = new JLabel(" ");
    private final JLabel stepLabel = new JLabel(" ");
    private final JProgressBar stepsBar = new JProgressBar();
    private final JProgressBar stepBar = new JProgressBar(0, 100);
    private final JTextArea logArea = new JTextArea(8, 40);
    private final JButton abortButton = new JButton();

    private UploadProfile uploadProfile;
    private PublishProfile publishProfile;
    /**
     * Written by startProgress on the service thread and read inside startStep's EDT task;
     * volatile so that task sees the latest count.
     */
    private volatile int steps;
    /**
     * True from start until finished, aborted or exception clears it; init and dispose decide what
     * to do by it.
     */
    private volatile boolean running;
    /**
     * Set by the abort button or dispose and read by the service through isUserAborting; while
     * set, step texts no longer replace the aborting notice on the label.
     */
    private volatile boolean aborting;

    public ProgressPanel(PublishWizard wizard) {
        super(new MigLayout("fill, insets 12, wrap 1", "[grow, fill]", "[][][][][grow, fill][]"));
        logArea.setEditable(false);
        logArea.setLineWrap(true);
        logArea.setWrapStyleWord(true);
        abortButton.setText(langBundle.getString("ProgressPanel.abort"));
        // Runs on the EDT and only raises the flag; stopping the work is left to the service,
        // which polls isUserAborting.
        abortButton.addActionListener(e -> {
            aborting = true;
            abortButton.setEnabled(false);
            stepLabel.setText(langBundle.getString("ProgressPanel.aborting"));
        });

        add(heading);
        add(stepLabel);
        add(stepsBar);
        add(stepBar);
        add(new JScrollPane(logArea));
        add(abortButton, "growx 0, right");
    }

    /**
     * Clears the page, unless a publication is running.
     */
    public void init() {
        // Skipping the reset while running keeps an ongoing publication's bars and log from being
        // wiped.
        if (running) {
            return;
        }
        heading.setText(" ");
        stepLabel.setText(" ");
        stepsBar.setValue(0);
        stepBar.setValue(0);
        stepBar.setIndeterminate(false);
        logArea.setText("");
        abortButton.setEnabled(false);
    }

    public void setUploadProfile(UploadProfile uploadProfile) {
        this.uploadProfile = uploadProfile;
    }

    public void setPublishProfile(PublishProfile publishProfile) {
        this.publishProfile = publishProfile;
    }

    /**
     * Shows that the publication with the set profiles starts.
     */
    public void start() {
        // Must come after setUploadProfile and setPublishProfile, because the heading reads both
        // profiles.
        running = true;
        // Clears a flag left from an earlier abort, so the new run is not reported as aborting
        // from its first poll.
        aborting = false;
        heading.setText(String.format(langBundle.getString("ProgressPanel.publishing"),
                publishProfile.getTitle(), uploadProfile.getDescription()));
        abortButton.setEnabled(true);
    }

    @Override
    public void startProgress(int steps) {
        this.steps = steps;
        onEDT(() -> {
            // With a step count of zero the bar still gets a maximum of 1 instead of an empty
            // range.
            stepsBar.setMaximum(Math.max(steps, 1));
            stepsBar.setValue(0);
        });
    }

    /**
     * Steps are counted from zero. The label gets step + 1 and a total of at least step + 1, so
     * with steps 3 and step 3 it gets 4 and 4 rather than 4 and 3.
     */
    @Override
    public void startStep(int step, String description, boolean indeterminate) {
        onEDT(() -> {
            stepsBar.setValue(step);
            stepBar.setIndeterminate(indeterminate);
            stepBar.setValue(0);
            // While aborting, the label keeps the aborting notice, but the description still goes
            // to the log.
            if (!aborting) {
                stepLabel.setText(String.format(langBundle.getString("ProgressPanel.step"),
                        step + 1, Math.max(steps, step + 1), description));
            }
            append(description);
        });
    }

    @Override
    public void stepProgress(int percent) {
        onEDT(() -> stepBar.setValue(percent));
    }

    @Override
    public void stepDescription(String description) {
        onEDT(() -> {
            if (!aborting) {
                stepLabel.setText(description);
            }
        });
    }

    @Override
    public void finished() {
        // rememberPublication runs on the calling thread before the UI task is queued; it catches
        // its own runtime failures, so the finished state is still shown.
        running = false;
        rememberPublication();
        onEDT(() -> {
            // Fills the step bar completely, whatever step was last reported.
            stepsBar.setValue(stepsBar.getMaximum());
            stepBar.setIndeterminate(false);
            stepBar.setValue(100);
            stepLabel.setText(langBundle.getString("ProgressPanel.finished"));
            append(langBundle.getString("ProgressPanel.finished"));
            abortButton.setEnabled(false);
        });
    }

    @Override
    public boolean isUserAborting() {
        return aborting;
    }

    @Override
    public void aborted() {
        running = false;
        onEDT(() -> {
            stepBar.setIndeterminate(false);
            stepLabel.setText(langBundle.getString("ProgressPanel.aborted"));
            append(langBundle.getString("ProgressPanel.aborted"));
            abortButton.setEnabled(false);
        });
    }

    /**
     * Shows why the publication failed.
     *
     * @param ex the failure, possibly wrapped in an
     * {@link java.util.concurrent.ExecutionException}
     */
    @Override
    public void exception(Exception ex) {
        running = false;
        Logger.getLogger(ProgressPanel.class.getName()).log(Level.SEVERE, "The publication failed", ex);
        // Walks down the cause chain while an exception has no message, or its message is just its
        // cause's toString, as with a wrapper built from a cause. For example, an
        // ExecutionException wrapping IOException("disk full") carries the message
        // "java.io.IOException: disk full", so the walk moves to the IOException and the reason
        // becomes "disk full".
        Throwable cause = ex;
        while (cause.getCause() != null && (cause.getMessage() == null || cause.getMessage().equals(cause.getCause().toString()))) {
            cause = cause.getCause();
        }
        // Without a message, toString at least gives the exception's class name.
        String reason = cause.getMessage() != null ? cause.getMessage() : cause.toString();
        onEDT(() -> {
            stepBar.setIndeterminate(false);
            stepLabel.setText(langBundle.getString("ProgressPanel.failed"));
            append(langBundle.getString("ProgressPanel.failed") + " " + reason);
            abortButton.setEnabled(false);
        });
    }

    @Override
    public void log(String msg) {
        onEDT(() -> append(msg));
    }

    @Override
    public void logWarning(String msg) {
        onEDT(() -> append(String.format(langBundle.getString("ProgressPanel.warning"), msg)));
    }

    @Override
    public boolean isGUI() {
        return true;
    }

    /**
     * Asks a running publication to stop, as the wizard closes.
     */
    public void dispose() {
        // Only flags the request; when nothing is running, closing changes nothing.
        if (running) {
            aborting = true;
        }
    }

    /**
     * Nothing is recorded without a target URL. The browsable URL is optional, so a malformed one
     * is logged and the entry is saved without it.
     */
    private void rememberPublication() {
        URL fileURL = uploadProfile.getURL();
        if (fileURL == null) {
            return;
        }
        URL browserURL = null;
        try {
            if (uploadProfile.isBrowsable()) {
                browserURL = uploadProfile.getBrowsableURL();
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(ProgressPanel.class.getName()).log(Level.WARNING, null, ex);
        }
        try {
            RecentPublications recent = new RecentPublications();
            recent.addLocation(new RecentPublications.PublicationLocation(
                    publishProfile.getTitle(), fileURL, browserURL));
            recent.dispose();
        } catch (RuntimeException ex) {
            Logger.getLogger(ProgressPanel.class.getName()).log(Level.WARNING,
                    "Could not remember the publication", ex);
        }
    }

    private void append(String line) {
        // Null or empty lines are dropped, so the log has no blank lines.
        if (line != null && !line.isEmpty()) {
            logArea.append(line + "\n");
            // Moving the caret to the end scrolls the log to the newest line.
            logArea.setCaretPosition(logArea.getDocument().getLength());
        }
    }

    private static void onEDT(Runnable task) {
        // On the EDT the task runs at once; from other threads it is queued, and tasks queued from
        // one thread run in the order they were sent.
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }
}
