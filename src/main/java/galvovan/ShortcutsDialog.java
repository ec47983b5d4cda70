/*
 * Shows every keyboard shortcut in a read-only, sortable two-column table of description and keys,
 * built once in the constructor from the shortcut constants and the language bundle, with a Close
 * button that disposes the dialog.
 */
package galvovan;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Lists the keyboard shortcuts of the application, each with what it does.
 */
public class ShortcutsDialog extends UIDialog {

    public ShortcutsDialog(Frame owner, boolean modal) {
        super(owner, modal);
        ResourceBundle texts = Babel.getInstance().getLanguageBundle();
        setTitle(texts.getString("ShortcutsDialog.title"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        KeyboardShortcut[] shortcuts = KeyboardShortcut.values();
        Object[][] rows = new Object[shortcuts.length][];
        for (int i = 0; i < shortcuts.length; i++) {
            String key = "ShortcutsDialog." + shortcuts[i].name();
            // The description comes from the bundle key "ShortcutsDialog." plus the constant's
            // name, e.g. "ShortcutsDialog.UNDO" for UNDO; without that key the bare constant name
            // is shown instead.
            String description = texts.containsKey(key) ? texts.getString(key) : shortcuts[i].name();
            // The keystroke text has "Meta" replaced by the ⌘ sign; replaceAll takes a regular
            // expression, which this plain word matches literally.
            String keys = shortcuts[i].getKeystrokeString().replaceAll("Meta", "\u2318");
            rows[i] = new Object[]{description, keys};
        }
        // DefaultTableModel cells are editable by default, so the override keeps the rows as plain
        // display.
        DefaultTableModel model = new DefaultTableModel(rows, new Object[]{
            texts.getString("ShortcutsDialog.action"), texts.getString("ShortcutsDialog.shortcut")}) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        JTable table = new JTable(model);
        // Clicking a column header sorts the rows; until then they follow the order of
        // KeyboardShortcut.values().
        table.setAutoCreateRowSorter(true);
        table.setFillsViewportHeight(true);
        table.getColumnModel().getColumn(0).setPreferredWidth(280);
        table.getColumnModel().getColumn(1).setPreferredWidth(120);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(420, 400));

        JButton close = new JButton(texts.getString("Close"));
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);

        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(scroll, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // With Close as the default button, pressing Enter closes the dialog.
        getRootPane().setDefaultButton(close);
        pack();
    }
}
