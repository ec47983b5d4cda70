/*
 * Shows a modal warning that asks the user whether to reuse an existing entry, create a new one,
 * or cancel, and reports the choice as one of three integer options. showDialog builds the dialog,
 * blocks in setVisible until a button action calls closeWithStatus, and then reads the stored
 * result code. A checkbox in the dialog writes a static flag shared by every instance, so
 * unticking or ticking it in any dialog changes what isLookForDuplicates returns everywhere.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Dialog for warning the user about certain actions.
 */
public class DuplicateWarningDialog extends JDialog {

    /**
     * This instance shall be used to access all resources
     * and localizable strings.
     */
    private static final ResourceBundle langBundle
            = Babel.getInstance().getLanguageBundle();

    /**
     * Whether to look for duplicates.
     */
    private static volatile boolean lookForDuplicates = true;


    /**
     * Returns false only after the user has ticked the checkbox in a dialog and not later unticked
     * it; the flag is volatile so a read on another thread sees the latest write.
     */
    public static boolean isLookForDuplicates() {
        return lookForDuplicates;
    }

    // ///////////////////////////////
    // Initialization and related
    // ///////////////////////////////

    /**
     * Option which corresponds to returning the existing entry.
     */
    public final static int REPLACE_WITH_EXISTING_OPTION = 0;

    /**
     * Option which corresponds to creating a new entry.
     */
    public final static int CREATE_NEW_OPTION = 1;

    /**
     * Option which corresponds to cancelling the process.
     */
    public final static int CANCEL_OPTION = 2;


    /**
     * Picks the existing entry; its button is also made the root pane's default button, so
     * pressing Enter chooses this option.
     */
    private final Action actionYes = new AbstractAction(
            langBundle.getString("newsymboldialog.existing.yes")) {

        @Override
        public void actionPerformed(ActionEvent e) {
            closeWithStatus(REPLACE_WITH_EXISTING_OPTION);
        }
    };

    private final Action actionNo = new AbstractAction(
            langBundle.getString("newsymboldialog.existing.no")) {

        @Override
        public void actionPerformed(ActionEvent e) {
            closeWithStatus(CREATE_NEW_OPTION);
        }
    };

    private final Action actionCancel = new AbstractAction(
            langBundle.getString("Cancel")) {

        @Override
        public void actionPerformed(ActionEvent e) {
            closeWithStatus(CANCEL_OPTION);
        }
    };

    /**
     * Stores the inverse of the checkbox state, so a ticked box turns duplicate lookup off for the
     * rest of the run, not just for this dialog.
     */
    private final ItemListener checkBoxListener = new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
            lookForDuplicates = !((JCheckBox)e.getItem()).isSelected();
        }
    };

    /**
     * Starts as cancel, so closing the window by its frame button without pressing any button
     * makes showDialog return CANCEL_OPTION.
     */
    private int resultCode = CANCEL_OPTION;


    /**
     * Creates a new dialog for warning the user.
     * @param parentWindow  parent window to use.
     */
    private DuplicateWarningDialog(Window parentWindow) {
        super(parentWindow);
        // Modality is what makes setVisible(true) in showDialog block until the dialog is hidden,
        // so the result code is final when it is read.
        setModal(true);
        // Sets a blank 1x1 image as the window icon.
        setIconImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB_PRE));
        // Must run before the lines below, because they overwrite the placeholder texts and the
        // button panel layout that initComponents sets up.
        initComponents();

        setTitle(langBundle.getString("newsymboldialog.existing.title.title"));
        // Wrapping the message in html tags lets the label break long text over several lines.
        labelMessage.setText(
                "<html>" + langBundle.getString(
                        "newsymboldialog.existing.title.message") + "</html>"
        );
        labelMessage.setIcon(
                new HiDpiIcon(URLS.createURL("icon:t32/sign_warning.png"))
        );

        // Replaces the GroupLayout given to this panel in initComponents with a centred
        // FlowLayout, so the three buttons sit in one centred row.
        panelForButtons.setLayout(new FlowLayout(FlowLayout.CENTER));
        JButton buttonReuse = new JButton(actionYes);
        panelForButtons.add(buttonReuse);
        JButton buttonDuplicate = new JButton(actionNo);
        panelForButtons.add(buttonDuplicate);
        JButton buttonCancel = new JButton(actionCancel);
        panelForButtons.add(buttonCancel);

        //make the buttons somewhat more uniform in size
        buttonReuse.setPreferredSize(buttonDuplicate.getPreferredSize());
        // Both other buttons copy the preferred size of the create-new button, so their widths
        // follow the length of that button's localized text.
        buttonCancel.setPreferredSize(buttonDuplicate.getPreferredSize());

        checkBoxDontWarnAgain.setText(
                langBundle.getString("DuplicateWarningDialog.dontAskAgain"));
        checkBoxDontWarnAgain.addItemListener(checkBoxListener);

        getRootPane().setDefaultButton(buttonReuse);
    }

    /**
     * Shows a warning dialog.
     * @param parentComponent   parent component for the dialog which uttermost
     *                          window will be used as the window to block.
     * @return one of the options specified in this class
     */
    public static int showDialog(Component parentComponent) {
        //get the top level window
        Window parentWindow = null;
        // With a null component the parent window stays null, and setLocationRelativeTo(null) then
        // centres the dialog on the screen.
        if (parentComponent != null)
            parentWindow = SwingUtilities.getWindowAncestor(parentComponent);

        //create dialog
        DuplicateWarningDialog dialog = new DuplicateWarningDialog(parentWindow);
        dialog.pack();
        dialog.setResizable(false);

        //show dialog
        dialog.setLocationRelativeTo(parentWindow);
        dialog.setVisible(true);
        // Read after the modal setVisible call returns, which happens once closeWithStatus or the
        // window's close button has hidden the dialog.
        return dialog.resultCode;
    }

    /**
     * Closes the dialog with a status code.
     * @param status    status to set
     */
    private void closeWithStatus(int status) {
        // The code is stored before hiding, because hiding the modal dialog lets showDialog carry
        // on and read it.
        resultCode = status;
        setVisible(false);
        dispose();
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        panelForButtons = new JPanel();
        labelMessage = new JLabel();
        jPanel1 = new JPanel();
        checkBoxDontWarnAgain = new JCheckBox();

        // Closing through the window frame disposes the dialog without touching resultCode, which
        // therefore keeps its cancel default.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        GroupLayout panelForButtonsLayout = new GroupLayout(panelForButtons);
        panelForButtons.setLayout(panelForButtonsLayout);
        panelForButtonsLayout.setHorizontalGroup(
                panelForButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 0, Short.MAX_VALUE)
        );
        // Gives the button panel a minimum height of 31 pixels in this layout; the FlowLayout set
        // later in the constructor discards this.
        panelForButtonsLayout.setVerticalGroup(
                panelForButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 31, Short.MAX_VALUE)
        );

        labelMessage.setHorizontalAlignment(SwingConstants.CENTER);
        // Placeholder text; the constructor replaces it with the localized message and a warning
        // icon.
        labelMessage.setText("jLabel1");

        checkBoxDontWarnAgain.setText("jCheckBox1");
        checkBoxDontWarnAgain.setBorder(null);
        // Keeping the checkbox out of the focus cycle leaves keyboard focus on the buttons.
        checkBoxDontWarnAgain.setFocusable(false);
        jPanel1.add(checkBoxDontWarnAgain);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                .addComponent(panelForButtons, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(labelMessage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                                .addComponent(jPanel1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 442, Short.MAX_VALUE))
                        .addContainerGap())
        );
        // Stacks message, checkbox panel and buttons; the message is fixed at 33 pixels high, and
        // the gap before the buttons is 19 pixels but may grow if the dialog is taller.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(labelMessage, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 19, Short.MAX_VALUE)
                        .addComponent(panelForButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())
        );

        pack();
    }

    // Variables declaration - do not modify
    private JCheckBox checkBoxDontWarnAgain;
    private JPanel jPanel1;
    private JLabel labelMessage;
    private JPanel panelForButtons;
    // End of variables declaration


    /**
     * For testing purposes.
     * @param args  command line parameters
     */
    public static void main(String[] args) {
        // Runs on the event dispatch thread, as Swing components should be created and shown
        // there.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                DuplicateWarningDialog dialog
                        = new DuplicateWarningDialog(new JFrame());
                // Ends the process when the window is closed, since the unused parent frame would
                // otherwise keep the application alive.
                dialog.addWindowListener(new WindowAdapter() {

                    @Override
                    public void windowClosing(WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
}
