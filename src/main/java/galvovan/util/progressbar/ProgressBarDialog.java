package galvovan.util.progressbar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A small window showing the progress of a task whose state comes from a
 * {@link DefaultProgressBarMediator}. The window cannot be closed by the
 * user; it is shown and hidden through the mediator.
 */
public class ProgressBarDialog extends JDialog {

    private final DefaultProgressBarMediator mediator;
    private final JLabel textLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar(0, 100);

    private ProgressBarDialog(DefaultProgressBarMediator mediator) {
        super((Frame) null, false);
        this.mediator = mediator;
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(false);
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(textLabel, BorderLayout.NORTH);
        progressBar.setPreferredSize(new Dimension(360, progressBar.getPreferredSize().height));
        content.add(progressBar, BorderLayout.CENTER);
        setContentPane(content);
        pack();
    }

    /**
     * Creates a dialog and binds it to the mediator, which from then on
     * shows, updates and hides it.
     *
     * @param mediator the mediator
     * @return the dialog
     */
    public static ProgressBarDialog createDialog(DefaultProgressBarMediator mediator) {
        if (SwingUtilities.isEventDispatchThread()) {
            return bind(mediator);
        }
        ProgressBarDialog[] result = new ProgressBarDialog[1];
        try {
            SwingUtilities.invokeAndWait(() -> result[0] = bind(mediator));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while creating the progress dialog", ex);
        } catch (InvocationTargetException ex) {
            throw new IllegalStateException("Could not create the progress dialog", ex.getCause());
        }
        return result[0];
    }

    private static ProgressBarDialog bind(DefaultProgressBarMediator mediator) {
        ProgressBarDialog dialog = new ProgressBarDialog(mediator);
        mediator.setDialog(dialog);
        return dialog;
    }

    /**
     * Shows the mediator's current state; called on the EDT.
     */
    void refresh() {
        setTitle(mediator.getDialogTitle());
        String text = mediator.getProgressText();
        textLabel.setText(text == null || text.isEmpty() ? " " : text);
        progressBar.setIndeterminate(mediator.isIndeterminate());
        progressBar.setStringPainted(!mediator.isIndeterminate());
        progressBar.setValue(mediator.getProgress());
        boolean visible = mediator.isVisible();
        if (visible && !isVisible()) {
            pack();
            setLocationRelativeTo(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());
            setVisible(true);
        } else if (visible && getPreferredSize().width > getWidth()) {
            pack();
        } else if (!visible && isVisible()) {
            setVisible(false);
        }
        if (!visible && mediator.isDisposed() && isDisplayable()) {
            dispose();
        }
    }
}
