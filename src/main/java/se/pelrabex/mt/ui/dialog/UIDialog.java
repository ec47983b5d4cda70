package se.pelrabex.mt.ui.dialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * Base class of the application's dialogs. Pressing Escape closes the
 * dialog the same way as the window's close button does, so the default
 * close operation and window listeners apply.
 */
public class UIDialog extends JDialog {

    private static final String CLOSE_ACTION_KEY = "UIDialog.close";

    public UIDialog(Frame parent, boolean modal) {
        super(parent, modal);
    }

    public UIDialog(Frame parent) {
        super(parent);
    }

    public UIDialog(Dialog parent) {
        super(parent);
    }

    @Override
    protected JRootPane createRootPane() {
        JRootPane root = super.createRootPane();
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), CLOSE_ACTION_KEY);
        root.getActionMap().put(CLOSE_ACTION_KEY, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispatchEvent(new WindowEvent(UIDialog.this, WindowEvent.WINDOW_CLOSING));
            }
        });
        return root;
    }
}
