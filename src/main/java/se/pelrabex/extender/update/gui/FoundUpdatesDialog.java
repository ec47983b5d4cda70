/*
 * Shows a modal table of the extension updates found, with a check box, the extension name, the
 * installed and new version numbers and a release-notes link on each row, and updates the checked
 * extensions in the background. The check states live in the chosen array, kept in step by index
 * with the updates list; the table model reads and writes both. Pressing update hands the checked
 * extensions to an AutoExtensionUpdater on a SwingWorker thread, and the buttons, check cells and
 * window closing stay blocked until it finishes. The worker then stores the updated bundles and
 * disposes the dialog, so a caller reads getUpdated once the modal dialog has closed.
 */
package se.pelrabex.extender.update.gui;

import galvovan.language.Babel;

import java.awt.Desktop;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import org.osgi.framework.Bundle;

import se.pelrabex.extender.update.AutoExtensionUpdater;
import se.pelrabex.extender.update.Extension;
import se.pelrabex.extender.update.ExtensionManager;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Lists the extension updates that were found and updates the extensions the
 * user keeps checked. The dialog is modal; once it is closed,
 * {@link #getUpdated()} tells which bundles were updated.
 */
public class FoundUpdatesDialog extends UIDialog {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private static final Logger LOG = Logger.getLogger(FoundUpdatesDialog.class.getName());

    private static final int CHECK_COLUMN = 0;
    private static final int NOTES_COLUMN = 4;

    private final List<ExtensionManager.UpdateInfo> updates;
    /**
     * One flag per update at the same index as updates; filled with true so every update starts
     * checked.
     */
    private final boolean[] chosen;
    private final JButton updateButton;
    private final JButton laterButton;
    private final JLabel status = new JLabel(" ");
    /**
     * Stays empty unless a background update completes; only done() replaces it, on the event
     * dispatch thread.
     */
    private List<Bundle> updated = Collections.emptyList();

    /**
     * @param owner the window the dialog belongs to, may be null
     * @param updates the updates found; all are checked to begin with
     */
    public FoundUpdatesDialog(Frame owner, List<ExtensionManager.UpdateInfo> updates) {
        super(owner, true);
        // Copied so later changes to the caller's list cannot move rows out of step with chosen.
        this.updates = new ArrayList<>(updates);
        this.chosen = new boolean[updates.size()];
        Arrays.fill(chosen, true);

        setTitle(langBundle.getString("[Available_updates]"));
        // Switched to DO_NOTHING_ON_CLOSE while an update runs, so the window can't be closed
        // before the worker finishes.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        JTable table = new JTable(new UpdatesTableModel());
        table.setFillsViewportHeight(true);
        table.getColumnModel().getColumn(CHECK_COLUMN).setMaxWidth(30);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                // rowAtPoint gives -1 for a click below the last row; only clicks in the notes
                // column open a link, and only when the update has a URL.
                if (row >= 0 && table.columnAtPoint(e.getPoint()) == NOTES_COLUMN) {
                    updates.get(row).getReleaseNotesUrl().ifPresent(FoundUpdatesDialog::browse);
                }
            }
        });
        JScrollPane scroll = new JScrollPane(table);

        updateButton = new JButton(langBundle.getString("FoundUpdatesDialog.update"));
        updateButton.addActionListener(e -> updateChosen());
        laterButton = new JButton(langBundle.getString("FoundUpdatesDialog.later"));
        // Closing here leaves updated empty.
        laterButton.addActionListener(e -> dispose());

        JPanel panel = new JPanel(new MigLayout("insets dialog, fill", "[grow, fill]", "[][grow, fill][]unrel[]"));
        panel.add(new JLabel(langBundle.getString("FoundUpdatesDialog.message")), "wrap");
        panel.add(scroll, "wmin 520, hmin 120, wrap");
        panel.add(status, "wrap");
        panel.add(updateButton, "split 2, align right, tag ok, sizegroup bttn, growx 0");
        panel.add(laterButton, "tag cancel, sizegroup bttn, growx 0");
        setContentPane(panel);
        // Pressing Enter in the dialog starts the update.
        getRootPane().setDefaultButton(updateButton);
        pack();
    }

    /**
     * @return the bundles that were updated; empty if the user updated
     * nothing
     */
    public List<Bundle> getUpdated() {
        // A copy, so callers can't change the stored list.
        return new ArrayList<>(updated);
    }

    /**
     * Updates the checked extensions in the background, then closes the
     * dialog.
     */
    private void updateChosen() {
        // Walks updates and chosen together; with rows 0 and 2 checked out of 3, toUpdate gets
        // those two extensions in row order.
        List<Extension> toUpdate = new ArrayList<>();
        for (int i = 0; i < updates.size(); i++) {
            if (chosen[i]) {
                toUpdate.add(updates.get(i).getExtension());
            }
        }
        // Nothing checked behaves like the later button: the dialog closes and updated stays
        // empty.
        if (toUpdate.isEmpty()) {
            dispose();
            return;
        }
        // Disabling the update button also makes the check cells read-only through isCellEditable,
        // so the choice can't change during the update.
        updateButton.setEnabled(false);
        laterButton.setEnabled(false);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        status.setText(langBundle.getString("FoundUpdatesDialog.updating"));

        new SwingWorker<List<Bundle>, Void>() {
            @Override
            protected List<Bundle> doInBackground() {
                // Runs on a worker thread, off the event dispatch thread.
                return new AutoExtensionUpdater().update(toUpdate);
            }

            @Override
            protected void done() {
                try {
                    // done() runs on the event dispatch thread; get() rethrows a failure of
                    // doInBackground wrapped in an ExecutionException.
                    updated = get();
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag; updated stays empty.
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ex) {
                    // On failure, updated keeps its empty value and the dialog still closes below.
                    LOG.log(Level.WARNING, "Could not update the extensions", ex.getCause());
                }
                // Disposing in every case ends the modal wait of the caller.
                dispose();
            }
        }.execute();
    }

    private static void browse(String url) {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (IOException | URISyntaxException | UnsupportedOperationException ex) {
            LOG.log(Level.WARNING, "Could not show the release notes " + url, ex);
        }
    }

    /**
     * One row per update: whether to update it, the extension, the installed
     * and the new version, and a link to the release notes.
     */
    private class UpdatesTableModel extends AbstractTableModel {

        /**
         * The first header is empty because that column only holds check boxes.
         */
        private final String[] columns = {
            "",
            langBundle.getString("[Extension]"),
            langBundle.getString("FoundUpdatesDialog.installed"),
            langBundle.getString("[Version]"),
            langBundle.getString("FoundUpdatesDialog.releaseNotes")
        };

        @Override
        public int getRowCount() {
            return updates.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Reporting Boolean makes JTable draw and edit the first column as a check box.
            return column == CHECK_COLUMN ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Check cells are editable only while the update button is enabled, that is, before an
            // update starts.
            return column == CHECK_COLUMN && updateButton.isEnabled();
        }

        @Override
        public Object getValueAt(int row, int column) {
            ExtensionManager.UpdateInfo info = updates.get(row);
            switch (column) {
                case CHECK_COLUMN:
                    return chosen[row];
                case 1:
                    return info.getExtension().getName();
                case 2:
                    Extension.Version installed = info.getExtension().getVersion();
                    // An extension without an installed version shows an empty cell.
                    return installed == null ? "" : installed.getVersionNumber();
                case 3:
                    return info.getVersion() == null ? "" : info.getVersion().getVersionNumber();
                default:
                    // The default case serves NOTES_COLUMN; the underlined HTML text looks like a
                    // link and is empty when the update has no URL.
                    return info.getReleaseNotesUrl().isPresent()
                            ? "<html><u>" + langBundle.getString("FoundUpdatesDialog.releaseNotes") + "</u></html>"
                            : "";
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column == CHECK_COLUMN) {
                // Anything but Boolean.TRUE, null included, unchecks the row.
                chosen[row] = Boolean.TRUE.equals(value);
                fireTableCellUpdated(row, column);
            }
        }
    }
}
