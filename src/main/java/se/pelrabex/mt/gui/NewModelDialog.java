/*
 * Shows a dialog that asks for a title and then creates and saves a model without blocking the
 * event dispatch thread. A document listener on the title field keeps OK enabled only while the
 * trimmed title is not empty. On OK, a swimlane model type first opens the swimlane settings
 * dialog, and cancelling that dialog abandons the creation. While a SwingWorker creates the model,
 * the dialog's controls are disabled. When the worker succeeds, the dialog is disposed and the
 * model is passed to the callback; when it fails, an error is shown and the controls are
 * re-enabled so the user can try again.
 */
package se.pelrabex.mt.gui;

import galvovan.language.Babel;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Asks for the title of a new model, then creates the model of the given type
 * in the current workspace of the store and hands it to a callback. A new
 * swimlane model gets the settings chosen in the {@link CreateSwimlaneDialog},
 * kept with the model.
 */
public class NewModelDialog extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final MTStore store;
    private final ModelType type;
    private final Consumer<MTCompleteModel> onCreate;

    private final JTextField titleField = new JTextField(30);
    private final Action okAction;
    private final Action cancelAction;

    /**
     * @param owner the window the dialog belongs to
     * @param store the store to create the model in
     * @param type the type of the new model
     * @param onCreate called on the event dispatch thread with the new model
     *            once it has been created and saved
     */
    public NewModelDialog(JFrame owner, MTStore store, ModelType type, Consumer<MTCompleteModel> onCreate) {
        super(owner, true);
        this.store = store;
        this.type = type;
        this.onCreate = onCreate;

        // The localized title is a format pattern whose placeholder is filled with the model
        // type's name.
        setTitle(String.format(langBundle.getString("NewModelDialog.title"), type.getName()));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        okAction = new AbstractAction(langBundle.getString("Ok")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                create();
            }
        };
        cancelAction = new AbstractAction(langBundle.getString("Cancel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };

        JPanel panel = new JPanel(new MigLayout("insets dialog, fill", "[][grow, fill]", "[]unrel[]"));
        JLabel label = new JLabel(langBundle.getString("NewModelDialog.modelTitle"));
        label.setLabelFor(titleField);
        panel.add(label);
        panel.add(titleField, "wrap");

        JButton okButton = new JButton(okAction);
        JButton cancelButton = new JButton(cancelAction);
        panel.add(okButton, "span, split 2, align right, tag ok, sizegroup bttn");
        panel.add(cancelButton, "tag cancel, sizegroup bttn");
        setContentPane(panel);
        // With OK as the default button, Enter fires it, but only while the action is enabled.
        getRootPane().setDefaultButton(okButton);

        // Every insert, removal or attribute change re-checks the text, so OK follows the title as
        // it is typed.
        titleField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateOkEnabled();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateOkEnabled();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateOkEnabled();
            }
        });
        // This first call disables OK for the empty field the dialog starts with.
        updateOkEnabled();

        pack();
        setLocationRelativeTo(owner);
    }

    private void updateOkEnabled() {
        // Text of spaces only counts as empty, the same trim that create() applies.
        okAction.setEnabled(!titleField.getText().trim().isEmpty());
    }

    /**
     * Creates and saves the model in the background, then hands it on and
     * closes the dialog.
     */
    private void create() {
        final String title = titleField.getText().trim();
        // Checking again here means a whitespace-only title never reaches the store, whatever
        // triggered the action.
        if (title.isEmpty()) {
            return;
        }
        Map<SymbolType, Map<SymbolType, EdgeType>> swimlaneSettings = null;
        // Only the type whose ID is this string goes through the swimlane settings step.
        if ("SWIMLANE_MODEL".equals(type.getID())) {
            CreateSwimlaneDialog swimlanes = new CreateSwimlaneDialog((Frame) getOwner(), true, title);
            swimlanes.setVisible(true);
            // Cancelling the swimlane dialog closes this dialog too, and nothing is written to the
            // store.
            if (!swimlanes.isOk()) {
                dispose();
                return;
            }
            swimlaneSettings = swimlanes.getSettings();
        }
        // The swimlane settings are copied to a final local because the anonymous worker can only
        // capture effectively final variables, and swimlaneSettings is reassigned above.
        final Map<SymbolType, Map<SymbolType, EdgeType>> settings = swimlaneSettings;
        // Disabling the controls means no second creation can start and Cancel cannot dispose the
        // dialog while the worker runs.
        okAction.setEnabled(false);
        cancelAction.setEnabled(false);
        titleField.setEnabled(false);

        new SwingWorker<MTCompleteModel, Void>() {
            @Override
            protected MTCompleteModel doInBackground() throws Exception {
                // This runs off the event dispatch thread, and each model gets a fresh random UUID
                // string.
                MTCompleteModel model = store.getCurrentWorkspace().createModel(type, UUID.randomUUID().toString());
                // The same title is set for every current language of the store.
                for (MTLanguage language : store.getCurrentLanguages()) {
                    model.setTitle(language, title);
                }
                // The model is saved before the swimlane settings, which are stored under its
                // UUID.
                model.save();
                if (settings != null) {
                    SwimlaneSettingsModel.save(store.getRepositoryConnection(), model.getUUID(), settings);
                }
                return model;
            }

            @Override
            protected void done() {
                // done() runs on the event dispatch thread, so it may touch the dialog and call
                // onCreate.
                MTCompleteModel model;
                try {
                    model = get();
                } catch (ExecutionException ex) {
                    // The ExecutionException is unwrapped so that failed() sees the exception
                    // thrown in doInBackground and can recognize a remote change.
                    failed(ex.getCause());
                    return;
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    failed(ex);
                    return;
                }
                // The dialog is disposed before the callback runs. A null callback is allowed and
                // simply skipped.
                dispose();
                if (onCreate != null) {
                    onCreate.accept(model);
                }
            }
        }.execute();
    }

    private void failed(Throwable cause) {
        // A remote change gets its own message and is not logged; any other error is logged as
        // SEVERE and shown with a generic message.
        if (cause instanceof MTRemoteChangeException) {
            JOptionPane.showMessageDialog(this, langBundle.getString("remote.change.exception.message.default"),
                    langBundle.getString("remote.change.exception.title.default"), JOptionPane.ERROR_MESSAGE);
        } else {
            Logger.getLogger(NewModelDialog.class.getName()).log(Level.SEVERE, "Could not create model", cause);
            JOptionPane.showMessageDialog(this, langBundle.getString("NewModelDialog.createFailed"),
                    langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
        }
        // The controls disabled in create() are restored; OK is re-enabled through
        // updateOkEnabled, so it still reflects the current title.
        cancelAction.setEnabled(true);
        titleField.setEnabled(true);
        updateOkEnabled();
    }
}
