/*
 * Shows a prepared revision operation and carries it out. build() asks hasLocks() once, and the
 * answer decides whether the message area, the hidden progress bar and the OK button exist, and
 * whether the second button reads Cancel or Close. perform() takes the trimmed message, freezes
 * the controls and the window's close action, and calls performOperation on a SwingWorker. done()
 * then either disposes the dialog or puts the error in the info label and leaves only Close
 * enabled.
 */
package galvovan.revision.gui;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.mt.ui.UIProgressBar;

/**
 * Dialog for a prepared revision operation. It lists the models the
 * operation affects and asks for the message of the revision log; OK performs
 * the operation in the background and closes the dialog when it is done. If
 * the locks for the operation could not be acquired, the dialog only says so.
 */
public class RevisionOperationDialog extends JDialog {

    /**
     * Used only to record a failed operation together with its stack trace.
     */
    private static final Logger LOG = Logger.getLogger(RevisionOperationDialog.class.getName());

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final MTRevisionOperation operation;

    private final JLabel info = new JLabel();
    /**
     * Four rows by thirty columns; its preferred size sets the width of the message area.
     */
    private final JTextArea message = new JTextArea(4, 30);
    private final UIProgressBar progress = new UIProgressBar();
    private final JButton ok = new JButton();
    private final JButton cancel = new JButton();

    /**
     * @param owner the owner of the dialog, may be null
     * @param modal whether the dialog is modal
     * @param op    the operation
     */
    public RevisionOperationDialog(Frame owner, boolean modal, MTRevisionOperation op) {
        super(owner, modal);
        this.operation = op;
        build();
    }

    /**
     * @param owner the owner of the dialog
     * @param modal whether the dialog is modal
     * @param op    the operation
     */
    public RevisionOperationDialog(JDialog owner, boolean modal, MTRevisionOperation op) {
        super(owner, modal);
        this.operation = op;
        build();
    }

    private void build() {
        setTitle(langBundle.getString("RevisionOperationDialog.title"));
        // perform() switches this to DO_NOTHING_ON_CLOSE while the operation runs, and done()
        // switches it back.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Read once; the dialog is not rebuilt if the locks change later.
        boolean canPerform = operation.hasLocks();
        info.setText(langBundle.getString(canPerform
                ? "RevisionOperationDialog.models" : "RevisionOperationDialog.missingLocks"));

        DefaultListModel<String> models = new DefaultListModel<>();
        // The affected models are listed even without locks, so the user sees what the operation
        // would touch.
        for (MTModel model : operation.getModels()) {
            models.addElement(model.getTitle());
        }
        JScrollPane modelList = new JScrollPane(new JList<>(models));
        modelList.setPreferredSize(new Dimension(360, 120));

        JPanel center = new JPanel(new BorderLayout(0, 6));
        center.add(info, BorderLayout.NORTH);
        center.add(modelList, BorderLayout.CENTER);
        // Without locks the message field and progress bar are never added, so perform() cannot be
        // reached.
        if (canPerform) {
            JPanel messagePanel = new JPanel(new BorderLayout(0, 4));
            messagePanel.add(new JLabel(langBundle.getString("RevisionOperationDialog.message")), BorderLayout.NORTH);
            message.setLineWrap(true);
            message.setWrapStyleWord(true);
            messagePanel.add(new JScrollPane(message), BorderLayout.CENTER);
            progress.setVisible(false);
            messagePanel.add(progress, BorderLayout.SOUTH);
            center.add(messagePanel, BorderLayout.SOUTH);
        }

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 0));
        // Only with locks is OK added; otherwise the single button is relabelled Close but still
        // just disposes.
        if (canPerform) {
            ok.setText(langBundle.getString("Ok"));
            ok.addActionListener(e -> perform());
            buttons.add(ok);
            cancel.setText(langBundle.getString("Cancel"));
        } else {
            cancel.setText(langBundle.getString("Close"));
        }
        cancel.addActionListener(e -> dispose());
        buttons.add(cancel);

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(center, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Enter performs when possible, otherwise closes.
        getRootPane().setDefaultButton(canPerform ? ok : cancel);

        // Pack first, so the dialog is centred on its owner using its final size.
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * Performs the operation in the background; the dialog cannot be closed
     * meanwhile. On success it closes, otherwise it shows the error.
     */
    private void perform() {
        // Trimmed before the controls are frozen; a blank message reaches the operation as an
        // empty string.
        String text = message.getText().trim();
        ok.setEnabled(false);
        cancel.setEnabled(false);
        message.setEditable(false);
        progress.setIndeterminate(true);
        progress.setVisible(true);
        // While the worker runs, the window's close button does nothing, so the dialog is not
        // disposed under it.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                // Runs off the event thread; a runtime exception thrown here is kept by the
                // SwingWorker and rethrown by get() in done().
                operation.performOperation(text);
                return null;
            }

            @Override
            protected void done() {
                progress.setIndeterminate(false);
                progress.setVisible(false);
                // Restored before get(), so the window can be closed in both branches.
                setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                try {
                    get();
                    dispose();
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.WARNING, "The revision operation failed", ex);
                    // An ExecutionException wraps the operation's own exception, so its cause is
                    // shown; an exception without a cause is used itself. Example: an
                    // IllegalStateException("lock lost") shows "lock lost", and one with a null
                    // message shows "IllegalStateException".
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    // The html wrapper makes the JLabel render the formatted text as HTML.
                    info.setText("<html>" + String.format(langBundle.getString("RevisionOperationDialog.failed"),
                            cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName())
                            + "</html>");
                    // OK stays disabled and the message uneditable, so after a failure the only
                    // way on is to close.
                    cancel.setText(langBundle.getString("Close"));
                    cancel.setEnabled(true);
                    getRootPane().setDefaultButton(cancel);
                    // The error text changes the label's size, so the dialog is packed again.
                    pack();
                }
            }
        }.execute();
    }
}
