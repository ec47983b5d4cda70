/*
 * Restores repositories from a backup zip. showRestoreDialog asks for the archive and lists its
 * candidate folders with findRepositories. It then builds the dialog with one check box per name,
 * and the checkBoxes map carries those names to restore(). restore() runs on a SwingWorker: it
 * unpacks the whole archive into a temporary folder under sourceDirectory, moves each chosen
 * folder into place and deletes the temporary folder. Back on the event thread it reloads the
 * model and closes the dialog if nothing failed.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Restores local repositories from a zip file made by {@link BackupDialog}:
 * the user picks the archive and the repositories in it, which are unpacked
 * into the local repository folder. Repositories whose name is taken are not
 * restored.
 */
public class RestoreDialog extends UIDialog {

    /**
     * Every label and message of the dialog comes from this bundle, including the format strings
     * that get a name or a file name.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final LocalRepositorySourceModel model;
    private final File zipFile;
    /**
     * Used twice: to check which names already exist on disk, and as the parent of the temporary
     * unpack folder.
     */
    private final File sourceDirectory;
    /**
     * Maps each box back to the plain folder name, since a box's label may be the formatted
     * "exists" text; insertion order keeps the sorted order of findRepositories.
     */
    private final Map<JCheckBox, String> checkBoxes = new LinkedHashMap<>();
    private final JProgressBar progressBar = new JProgressBar();
    private final JButton restoreButton;

    private RestoreDialog(Frame parent, LocalRepositorySourceModel model, File zipFile, File sourceDirectory,
            List<String> repositories, List<String> existingRepositoryNames) {
        super(parent, true);
        this.model = model;
        this.zipFile = zipFile;
        this.sourceDirectory = sourceDirectory;
        setTitle(langBundle.getString("RestoreDialog.title"));

        JPanel list = new JPanel();
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        for (String name : repositories) {
            // A name counts as taken if the caller listed it (exact, case-sensitive match) or a
            // folder of that name is already there; e.g. an existing folder "Sales" gives a box
            // that is unchecked and disabled, so restore() can never pick it.
            boolean exists = existingRepositoryNames.contains(name) || new File(sourceDirectory, name).exists();
            JCheckBox box = new JCheckBox(exists
                    ? String.format(langBundle.getString("RestoreDialog.exists"), name) : name, !exists);
            box.setEnabled(!exists);
            checkBoxes.put(box, name);
            list.add(box);
        }
        JScrollPane listPane = new JScrollPane(list);
        // A fixed preferred size makes a long list scroll instead of stretching the dialog when it
        // is packed.
        listPane.setPreferredSize(new Dimension(380, 180));

        restoreButton = new JButton(new AbstractAction(langBundle.getString("RestoreDialog.restore")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                restore();
            }
        });
        JButton cancelButton = new JButton(new AbstractAction(langBundle.getString("Cancel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 0));
        buttons.add(restoreButton);
        buttons.add(cancelButton);

        // Indeterminate, because unpacking reports no progress; setBusy shows it.
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        JLabel info = new JLabel(String.format(langBundle.getString("RestoreDialog.info"), zipFile.getName()));
        // A Y_AXIS BoxLayout aligns children by their alignmentX, so all of them are set to the
        // left edge; a strut follows each, the last one included.
        for (JComponent c : new JComponent[]{info, listPane, progressBar, buttons}) {
            c.setAlignmentX(LEFT_ALIGNMENT);
            content.add(c);
            content.add(Box.createVerticalStrut(8));
        }
        setContentPane(content);
        getRootPane().setDefaultButton(restoreButton);
    }

    /**
     * Lets the user choose a backup and the repositories in it, and restores
     * them.
     *
     * @param parent the owner of the dialogs
     * @param model the local repositories, loaded again after the restore
     * @param sourceDirectoryPath the folder the repositories are restored into
     * @param existingRepositoryNames the names of the repositories there are
     */
    public static void showRestoreDialog(Frame parent, LocalRepositorySourceModel model, String sourceDirectoryPath,
            List<String> existingRepositoryNames) {
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(langBundle.getString("RestoreDialog.title"));
        chooser.setFileFilter(new FileNameExtensionFilter("Zip", "zip"));
        // Cancelling or closing the chooser ends the flow without a message.
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File zipFile = chooser.getSelectedFile();
        List<String> repositories;
        try {
            // A file that cannot be read as a zip ends here with the error shown and no dialog.
            repositories = findRepositories(zipFile);
        } catch (IOException ex) {
            ExceptionHandler.show(ex);
            return;
        }
        // An archive with no matching folders gets a warning instead of an empty list.
        if (repositories.isEmpty()) {
            JOptionPane.showMessageDialog(parent,
                    String.format(langBundle.getString("RestoreDialog.noRepositories"), zipFile.getName()),
                    langBundle.getString("RestoreDialog.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        RestoreDialog dialog = new RestoreDialog(parent, model, zipFile, new File(sourceDirectoryPath), repositories,
                existingRepositoryNames);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    /**
     * @return the names of the top folders of the archive that hold a
     * repository database
     */
    private static List<String> findRepositories(File zipFile) throws IOException {
        // Case-insensitive order both sorts the names and merges folders differing only in case:
        // entries "Alpha/a.h2.db" and "alpha/derby.log" yield the single name "Alpha", the
        // spelling seen first.
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                // Only files exactly one level deep count: "Repo/x.h2.db" splits to two parts,
                // "Repo/sub/x.h2.db" to three and is skipped, and "/x.h2.db" has an empty first
                // part and is skipped too.
                String[] parts = entry.getName().split("/");
                if (!entry.isDirectory() && parts.length == 2 && !parts[0].isEmpty()
                        && (parts[1].endsWith("h2.db") || parts[1].equals("derby.log"))) {
                    names.add(parts[0]);
                }
            }
        }
        return new ArrayList<>(names);
    }

    private void restore() {
        final List<String> selected = new ArrayList<>();
        for (Map.Entry<JCheckBox, String> entry : checkBoxes.entrySet()) {
            if (entry.getKey().isSelected()) {
                selected.add(entry.getValue());
            }
        }
        // With nothing checked the dialog stays open and shows a warning.
        if (selected.isEmpty()) {
            JOptionPane.showMessageDialog(this, langBundle.getString("RestoreDialog.noneSelected"), getTitle(),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Disables the restore button before the worker starts, so a second click cannot start a
        // second restore.
        setBusy(true);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // A random, dot-prefixed name keeps the unpack folder apart from any repository
                // folder or earlier leftovers.
                File unpacked = new File(sourceDirectory, ".restore-" + UUID.randomUUID());
                try {
                    // The whole archive is unpacked, not only the selected folders.
                    FileUtil.unpack(new ZipInputStream(new BufferedInputStream(Files.newInputStream(zipFile.toPath()))),
                            unpacked);
                    for (String name : selected) {
                        File target = new File(sourceDirectory, name);
                        // Checked again at move time, because a folder may have appeared since the
                        // dialog was built; an existing folder is never replaced.
                        if (!target.exists()) {
                            FileUtil.moveFolder(new File(unpacked, name), target);
                        }
                    }
                } finally {
                    // Runs on success and on failure alike, removing the temporary folder with
                    // every folder that was not moved out of it.
                    FileUtil.deltree(unpacked);
                }
                return null;
            }

            @Override
            protected void done() {
                // done() runs on the event thread; the button is enabled again first, so after a
                // failure the user can retry.
                setBusy(false);
                try {
                    get();
                    dispose();
                } catch (Exception ex) {
                    ExceptionHandler.show(ex);
                } finally {
                    // Reloads even after a failure, so folders moved before it appear in the list.
                    model.reload();
                }
            }
        }.execute();
    }

    /**
     * pack() is needed because showing or hiding the progress bar changes the preferred height.
     */
    private void setBusy(boolean busy) {
        progressBar.setVisible(busy);
        restoreButton.setEnabled(!busy);
        pack();
    }
}
