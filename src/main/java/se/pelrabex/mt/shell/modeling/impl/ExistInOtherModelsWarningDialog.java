/*
 * Modal yes/cancel warning about symbols that also occur in other models, with a checkbox to stop
 * asking. showDialog builds a new instance on each call, blocks until it closes, and returns the
 * stored result code. The checkbox writes a static flag shared by every instance, and
 * isLookForOccurrencesInOtherModels reports that flag to callers.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Warning dialog asking whether newly placed symbols should be looked up
 * in other models.
 */
public class ExistInOtherModelsWarningDialog extends JDialog {

    /**
     * Loaded once and shared; the action labels below read it during field initialization, before
     * any constructor body runs.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Set to {@code false} once "Do not show again" was selected
     * on one of the dialogs.
     */
    private static volatile boolean showWarning = true;


    /**
     * Returns the opposite of the "Do not show again" checkbox state.
     * @return {@code true} if the warning dialog should still be shown,
     * {@code false} otherwise.
     */
    public static boolean isLookForOccurrencesInOtherModels() {
        return showWarning;
    }

    /**
     * Starts as cancel, so closing through the window's close control returns CANCEL_OPTION.
     */
    private int resultCode = JOptionPane.CANCEL_OPTION;


    /**
     * Yes and Cancel both go through closeWithStatus, which stores the code before disposing, so
     * showDialog reads the user's choice.
     */
    private final Action actionYes = new AbstractAction(
            langBundle.getString("ExistInOtherModelsWarningDialog.yes")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            closeWithStatus(JOptionPane.YES_OPTION);
        }
    };

    private final Action actionCancel = new AbstractAction(
            langBundle.getString("Cancel")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            closeWithStatus(JOptionPane.CANCEL_OPTION);
        }
    };

    /**
     * Writes the static flag on every toggle, so unticking the box again restores the warning
     * before the dialog closes.
     */
    private final ItemListener checkBoxListener = new ItemListener() {

        @Override
        public void itemStateChanged(ItemEvent e) {
            showWarning = !((JCheckBox) e.getItem()).isSelected();
        }
    };

    /**
     * Creates new form ExistInOtherModelsWarningDialog.
     * @param parent the parent window.
     */
    private ExistInOtherModelsWarningDialog(Window parent) {
        super(parent);
        setModal(true);
        // Gives the dialog a blank 1x1 window icon in place of the one inherited from the parent.
        setIconImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB_PRE));

        initComponents();

        setTitle(langBundle.getString("ExistInOtherModelsWarningDialog.title"));
        // Wrapping the text in html lets the label wrap long messages over several lines.
        labelMessage.setText("<html>" +
                langBundle.getString("ExistInOtherModelsWarningDialog.title.message") + "</html>");
        labelMessage.setIcon(new HiDpiIcon(URLS.createURL(
                "icon:t32/sign_warning.png")));

        // Replaces the empty GroupLayout that initComponents installed on this panel, so it must
        // run after initComponents.
        panelForButtons.setLayout(new FlowLayout(FlowLayout.CENTER));
        JButton buttonOk = new JButton(actionYes);
        panelForButtons.add(buttonOk);
        JButton buttonCancel = new JButton(actionCancel);
        panelForButtons.add(buttonCancel);
        // Gives Cancel the same preferred size as the Yes button.
        buttonCancel.setPreferredSize(buttonOk.getPreferredSize());

        checkBoxDontWarnAgain.setText(langBundle.getString("ExistInOtherModelsWarningDialog.dontAskAgain"));
        checkBoxDontWarnAgain.addItemListener(checkBoxListener);

        // Enter answers yes.
        this.getRootPane().setDefaultButton(buttonOk);
    }

    /**
     * Show the warning dialog.
     * @param parentComponent parent component.
     * @return the user choice, one of {@code JOptionPane#YES_OPTION} or
     * {@code JOptionPane#CANCEL_OPTION}; the latter also when the dialog
     * was closed otherwise.
     */
    public static int showDialog(Component parentComponent) {
        // A null component leaves the parent window null, so the dialog has no owner and is
        // centred on the screen.
        Window parentWindow = null;
        if (parentComponent != null) {
            parentWindow = SwingUtilities.getWindowAncestor(parentComponent);
        }
        ExistInOtherModelsWarningDialog dialog = new ExistInOtherModelsWarningDialog(parentWindow);
        dialog.pack();
        dialog.setResizable(false);
        dialog.setLocationRelativeTo(parentWindow);
        // Blocks here because the dialog is modal; it returns once closeWithStatus or the close
        // control has disposed it.
        dialog.setVisible(true);
        return dialog.resultCode;
    }

    /**
     * Stores the code before hiding, so showDialog reads it once setVisible returns.
     */
    private void closeWithStatus(int status) {
        this.resultCode = status;
        setVisible(false);
        dispose();
    }

    /**
     * Builds the layout; the placeholder texts set here are replaced by the constructor
     * afterwards.
     */
    private void initComponents() {

        panelForButtons = new javax.swing.JPanel();
        labelMessage = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        checkBoxDontWarnAgain = new javax.swing.JCheckBox();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        javax.swing.GroupLayout panelForButtonsLayout = new javax.swing.GroupLayout(panelForButtons);
        panelForButtons.setLayout(panelForButtonsLayout);
        panelForButtonsLayout.setHorizontalGroup(
                panelForButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGap(0, 0, Short.MAX_VALUE)
        );
        panelForButtonsLayout.setVerticalGroup(
                panelForButtonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGap(0, 31, Short.MAX_VALUE)
        );

        labelMessage.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        labelMessage.setText("jLabel1");

        checkBoxDontWarnAgain.setText("jCheckBox1");
        checkBoxDontWarnAgain.setBorder(null);
        // Not focusable, so keyboard focus and Enter stay with the buttons.
        checkBoxDontWarnAgain.setFocusable(false);
        jPanel1.add(checkBoxDontWarnAgain);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(panelForButtons, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(labelMessage, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 522, Short.MAX_VALUE))
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(labelMessage, javax.swing.GroupLayout.PREFERRED_SIZE, 57, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelForButtons, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addContainerGap())
        );

        pack();
    }


    // Variables declaration - do not modify
    private javax.swing.JCheckBox checkBoxDontWarnAgain;
    /**
     * Holds only the checkbox, within a flow layout.
     */
    private javax.swing.JPanel jPanel1;
    private javax.swing.JLabel labelMessage;
    private javax.swing.JPanel panelForButtons;
    // End of variables declaration

}
