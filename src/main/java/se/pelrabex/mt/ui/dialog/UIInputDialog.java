package se.pelrabex.mt.ui.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.mt.ui.text.UIBoundedPlainDocument;

/**
 * A modal dialog that asks for one line of text. OK (or Enter) and Cancel
 * (or Escape, or closing the window) both end in {@link #dispose()};
 * {@link #getValue()} then tells which it was, also after the dialog was
 * disposed.
 */
public class UIInputDialog extends JDialog {

    private final JTextField field;
    private final JButton okButton;
    private final boolean allowEmpty;
    private String value;

    /**
     * @param owner        the owner of the dialog
     * @param title        the dialog title
     * @param initialValue the text the field starts with, may be null
     * @param allowEmpty   whether an empty (or blank) text may be confirmed
     * @param maxLength    the longest text that can be entered
     */
    public UIInputDialog(JFrame owner, String title, String initialValue, boolean allowEmpty, int maxLength) {
        super(owner, title, true);
        this.allowEmpty = allowEmpty;
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        field = new JTextField(30);
        field.setDocument(new UIBoundedPlainDocument(maxLength));
        if (initialValue != null) {
            field.setText(initialValue.length() > maxLength ? initialValue.substring(0, maxLength) : initialValue);
        }
        field.selectAll();

        okButton = new JButton(new AbstractAction(UIManager.getString("OptionPane.okButtonText", getLocale())) {
            @Override
            public void actionPerformed(ActionEvent e) {
                confirm();
            }
        });
        AbstractAction cancel = new AbstractAction(UIManager.getString("OptionPane.cancelButtonText", getLocale())) {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        };
        JButton cancelButton = new JButton(cancel);

        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateOkButton();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateOkButton();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateOkButton();
            }
        });
        updateOkButton();

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.add(okButton);
        buttons.add(cancelButton);

        JPanel panel = new JPanel(new BorderLayout(0, 12));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(field, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        setContentPane(panel);

        getRootPane().setDefaultButton(okButton);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        getRootPane().getActionMap().put("cancel", cancel);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }

            @Override
            public void windowOpened(WindowEvent e) {
                field.requestFocusInWindow();
            }
        });
        pack();
        setResizable(false);
    }

    /**
     * @return the confirmed text, or null if the dialog was cancelled or is
     *         still open
     */
    public String getValue() {
        return value;
    }

    private boolean isInputValid() {
        return allowEmpty || !field.getText().trim().isEmpty();
    }

    private void updateOkButton() {
        okButton.setEnabled(isInputValid());
    }

    private void confirm() {
        if (isInputValid()) {
            value = field.getText();
            dispose();
        }
    }

    private void cancel() {
        value = null;
        dispose();
    }
}
