/*
 * A modal dialog that shows the given update versions in a two-column table of version number and
 * update info, and lets the user pick one. The constructor builds the widgets first and then fills
 * the table. If the list is empty, it shows a message and disables OK instead. OK stores the
 * version that matches the selected row, and Cancel clears it. Both buttons hide the dialog, so a
 * caller blocked in setVisible(true) can then read isSelected() and getSelected().
 */
package se.pelrabex.extender.update.gui;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.extender.update.Extension;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

public class VersionSelectionDialog extends UIDialog {

    /**
     * Loaded once for the class and shared by every dialog. All visible text except the empty-list
     * message is looked up here by bracketed key.
     */
    private static final ResourceBundle langBundle;

    static {
        langBundle = Babel.getInstance().getLanguageBundle();
    }
    /**
     * Set only by the OK handler and cleared by Cancel. It stays null if the dialog is closed with
     * the window's close control.
     */
    private Extension.Version selected;
    private boolean isSelected;
    /**
     * Kept so a selected table row index can be mapped back to its Version. Row i was built from
     * versions.get(i).
     */
    private List<Extension.Version> versions;
    private javax.swing.JButton cancelButton;
    private javax.swing.JPanel contentPanel;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTable1;
    private javax.swing.JButton okButton;

    /**
     * The versions list must not be null, because size() is called on it directly.
     */
    public VersionSelectionDialog(List<Extension.Version> versions, Frame parent) {
        super(parent, true);
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Must run before the code below, which uses contentPanel, jScrollPane1, jTable1 and
        // okButton; until then they are null.
        this.initComponents();
        this.setTitle(langBundle.getString("[Available_updates]"));
        this.versions = versions;
        this.isSelected = false;
        // create table entries
        if (versions.size() == 0) {
            // The table is swapped out of the BorderLayout centre for a label. With OK disabled,
            // only Cancel or closing the window can end the dialog.
            this.contentPanel.remove(this.jScrollPane1);
            this.okButton.setEnabled(false);
            JLabel label = new JLabel("No suitable updates found");
            label.setForeground(Color.BLUE);
            label.setHorizontalAlignment(JLabel.CENTER);
            this.contentPanel.add(label, BorderLayout.CENTER);
        } else {
            // Rows follow list order, which keeps row index equal to list index for
            // okButtonActionPerformed. For example, three versions give a 3x2 array.
            Object[][] data = new Object[versions.size()][2];
            for (int i = 0; i < versions.size(); i++) {
                data[i][0] = versions.get(i).getVersionNumber();
                data[i][1] = versions.get(i).getUpdateInfo();
            }
            this.jTable1.setModel(new DefaultTableModel(data, new String[]{langBundle.getString("[Version]"), langBundle.getString("[Update_info]")}));
            // DefaultTableModel reports Object.class for every column, so this one renderer
            // handles both columns.
            this.jTable1.setDefaultRenderer(Object.class, new VersionTableCellRenderer());
            // Equal width, minimum and maximum pin the version column at 100 pixels, so resizing
            // only changes the update-info column.
            this.jTable1.getColumnModel().getColumn(0).setWidth(100);
            this.jTable1.getColumnModel().getColumn(0).setMinWidth(100);
            this.jTable1.getColumnModel().getColumn(0).setMaxWidth(100);
        }
    }

    /**
     * Returns true only after OK was pressed with a row selected.
     */
    public boolean isSelected() {
        return this.isSelected;
    }

    public Extension.Version getSelected() {
        return this.selected;
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        cancelButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();
        contentPanel = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        cancelButton.setText(langBundle.getString("[Cancel]"));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText(langBundle.getString("[OK]"));
        okButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        contentPanel.setLayout(new java.awt.BorderLayout());

        jTable1.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }));
        jScrollPane1.setViewportView(jTable1);

        contentPanel.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The content panel stretches from 320 pixels wide, and the buttons stay right-aligned
        // beneath it.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(okButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // Gives OK and Cancel the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new java.awt.Component[] {cancelButton, okButton});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, 189, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(okButton)
                    .addComponent(cancelButton))
                .addContainerGap())
        );
        pack();
    }

private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
    // getSelectedRow returns -1 when nothing is selected. Otherwise it returns the view row, which
    // is used directly as the list index.
    int tableSelection = this.jTable1.getSelectedRow();
    if (tableSelection == -1) {
        JOptionPane.showMessageDialog(this, langBundle.getString("[Please_select_a_version_to_update_to.]"), langBundle.getString("[No_version_selected]"), JOptionPane.INFORMATION_MESSAGE);
    } else {
        // find selected version
        this.isSelected = true;
        this.selected = this.versions.get(tableSelection);
        // The dialog is hidden rather than disposed, so the selection stays readable once the
        // modal call returns.
        this.setVisible(false);
    }
}

private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
    // Clears any choice made earlier, so a reused dialog reports no selection after Cancel.
    this.isSelected = false;
    this.selected = null;
    this.setVisible(false);
}

/**
 * Renders column 0 as a plain label. Column 1 is rendered as a wrapping text area inside a panel,
 * with the row height adjusted to fit the text.
 */
private class VersionTableCellRenderer extends UITableCellRenderer {

        private JPanel updateInfoPanel;
        private JTextArea updateInfo;

        public VersionTableCellRenderer() {
            super();
            this.updateInfo = new JTextArea();
            this.updateInfoPanel = new JPanel();
            this.updateInfoPanel.setLayout(new BorderLayout());
            this.updateInfoPanel.add(this.updateInfo, BorderLayout.CENTER);
            this.updateInfoPanel.setBorder(null);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (column == 1) {
                // The label's background is passed on, so the selection or normal colour computed
                // by the superclass also applies to the update-info panel.
                return this.desc((String) value, row, table, label.getBackground());
            } else {
                label.setText((String) value);
            }
            return label;
        }

        /**
         * One text area and panel are reused for every cell. All their settings are reapplied on
         * each call before the panel is returned for painting.
         */
        private Component desc(String descr, int row, JTable table, Color color) {
            this.updateInfo.setText(descr);
            this.updateInfo.setBorder(null);
            this.updateInfo.setLineWrap(true);
            this.updateInfo.setWrapStyleWord(true);
            this.updateInfo.setEditable(false);
            // fit the row height to the wrapped text
            int height = this.updateInfo.getPreferredSize().height;
            // The height is set for this row only, so each row grows or shrinks to fit its own
            // update text when it is rendered.
            table.setRowHeight(row, height);
            this.updateInfoPanel.setBackground(color);
            return this.updateInfoPanel;
        }
    }
}
