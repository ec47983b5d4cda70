/*
 * Backs up local repositories into a zip archive from a modal dialog. Each repository is a
 * checkbox, checked at first, and the target path starts as a dated file name in the platform's
 * default directory. Pressing backup gathers the checked repository directories under unique
 * archive names, checks the path and confirms any overwrite. A SwingWorker then runs zip off the
 * EDT, feeding its percentage to the progress bar. setBusy locks the controls for the run. A
 * failed run deletes the partial archive and shows the error; a successful one reports the file
 * and closes the dialog.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Saves local repositories in a zip file: each chosen repository folder
 * becomes a folder of the archive, which {@link RestoreDialog} can restore.
 */
public class BackupDialog extends UIDialog {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Insertion order follows the given list, and backup iterates this map, so the archive's
     * folders come in that same order.
     */
    private final Map<JCheckBox, MTLocalRepositoryConnection> checkBoxes = new LinkedHashMap<>();
    private final JTextField fileField = new JTextField(30);
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    /**
     * Kept as fields because setBusy disables them during a run.
     */
    private final JButton backupButton;
    private final JButton browseButton;

    /**
     * Private; showBackupDialog creates, packs and places the dialog.
     */
    private BackupDialog(Frame parent, List<MTLocalRepositoryConnection> repositories) {
        super(parent, true);
        setTitle(langBundle.getString("BackupDialog.title"));

        JPanel list = new JPanel();
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        for (MTLocalRepositoryConnection repository : repositories) {
            JCheckBox box = new JCheckBox(repository.getName(), true);
            checkBoxes.put(box, repository);
            list.add(box);
        }
        JScrollPane listPane = new JScrollPane(list);
        listPane.setPreferredSize(new Dimension(380, 180));

        // The year-month-day date makes default names sort by day.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File defaultFile = new File(FileSystemView.getFileSystemView().getDefaultDirectory(),
                "2c8-repositories-" + date + ".zip");
        fileField.setText(defaultFile.getAbsolutePath());
        browseButton = new JButton(new AbstractAction(langBundle.getString("BackupDialog.browse")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                chooseFile();
            }
        });
        JPanel fileRow = new JPanel(new BorderLayout(6, 0));
        fileRow.add(new JLabel(langBundle.getString("BackupDialog.file")), BorderLayout.WEST);
        fileRow.add(fileField, BorderLayout.CENTER);
        fileRow.add(browseButton, BorderLayout.EAST);

        backupButton = new JButton(new AbstractAction(langBundle.getString("BackupDialog.backup")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                backup();
            }
        });
        JButton cancelButton = new JButton(new AbstractAction(langBundle.getString("Cancel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 0));
        buttons.add(backupButton);
        buttons.add(cancelButton);

        // Hidden until setBusy shows it for a run.
        progressBar.setVisible(false);

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        // BoxLayout on the Y axis lines children up by alignmentX, so all get LEFT_ALIGNMENT to
        // keep them flush; an 8-pixel strut follows each one.
        for (JComponent c : new JComponent[]{
            new JLabel(langBundle.getString("BackupDialog.info")), listPane, fileRow, progressBar, buttons}) {
            c.setAlignmentX(LEFT_ALIGNMENT);
            content.add(c);
            content.add(Box.createVerticalStrut(8));
        }
        setContentPane(content);
        // Enter starts the backup.
        getRootPane().setDefaultButton(backupButton);
    }

    /**
     * Lets the user choose repositories and a zip file, and saves the
     * repositories in it.
     *
     * @param parent the owner of the dialog
     * @param repositories the repositories to choose from
     */
    public static void showBackupDialog(Frame parent, List<MTLocalRepositoryConnection> repositories) {
        BackupDialog dialog = new BackupDialog(parent, repositories);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        // The dialog is modal, so this returns only once it is disposed.
        dialog.setVisible(true);
    }

    private void chooseFile() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("Zip", "zip"));
        chooser.setSelectedFile(new File(fileField.getText()));
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            // The check ignores case, so "backup.ZIP" is kept as is, while "backup" becomes
            // "backup.zip".
            if (!file.getName().toLowerCase().endsWith(".zip")) {
                file = new File(file.getParentFile(), file.getName() + ".zip");
            }
            fileField.setText(file.getAbsolutePath());
        }
    }

    private void backup() {
        final Map<String, File> folders = new LinkedHashMap<>();
        Set<String> used = new HashSet<>();
        for (Map.Entry<JCheckBox, MTLocalRepositoryConnection> entry : checkBoxes.entrySet()) {
            if (entry.getKey().isSelected()) {
                // Archive folders are named after the directory. A repeated name gets a counter
                // starting at 2: three directories named "data" become "data", "data (2)" and
                // "data (3)". used.add returns false for a name already taken, which drives the
                // loop.
                File directory = entry.getValue().getDataSource().getDirectory();
                String name = directory.getName();
                for (int i = 2; !used.add(name); i++) {
                    name = directory.getName() + " (" + i + ")";
                }
                // zip later looks the directory up by this archive name.
                folders.put(name, directory);
            }
        }
        String title = getTitle();
        if (folders.isEmpty()) {
            JOptionPane.showMessageDialog(this, langBundle.getString("BackupDialog.noneSelected"), title,
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        String path = fileField.getText().trim();
        // An empty path opens the chooser instead; the user must press backup again afterwards.
        if (path.isEmpty()) {
            chooseFile();
            return;
        }
        // Same .zip rule as in chooseFile, applied to a typed path.
        final File zipFile = new File(path.toLowerCase().endsWith(".zip") ? path : path + ".zip");
        // Only an existing file is asked about; any answer but yes, including closing the prompt,
        // cancels.
        if (zipFile.exists() && JOptionPane.showConfirmDialog(this,
                String.format(langBundle.getString("BackupDialog.overwrite"), zipFile.getAbsolutePath()), title,
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

        // Controls are locked before the worker starts, so the selection and path cannot change
        // during the run.
        setBusy(true);
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                try {
                    // SwingWorker.setProgress takes 0 to 100, which is the range zip reports, and
                    // delivers the changes as property events on the EDT.
                    zip(folders, zipFile, p -> setProgress(p));
                } catch (IOException | RuntimeException ex) {
                    // Removes the incomplete archive. Rethrowing lets done see the failure through
                    // get.
                    Files.deleteIfExists(zipFile.toPath());
                    throw ex;
                }
                return null;
            }

            @Override
            protected void done() {
                // done runs on the EDT whatever the outcome, so the controls are unlocked on
                // success and on failure alike.
                setBusy(false);
                try {
                    get();
                    JOptionPane.showMessageDialog(BackupDialog.this,
                            String.format(langBundle.getString("BackupDialog.done"), zipFile.getAbsolutePath()),
                            title, JOptionPane.INFORMATION_MESSAGE);
                    dispose();
                } catch (Exception ex) {
                    ExceptionHandler.show(ex);
                }
            }
        };
        // Only progress events are handled; they update the bar on the EDT.
        worker.addPropertyChangeListener(e -> {
            if ("progress".equals(e.getPropertyName())) {
                progressBar.setValue((Integer) e.getNewValue());
            }
        });
        worker.execute();
    }

    private void setBusy(boolean busy) {
        progressBar.setValue(0);
        progressBar.setVisible(busy);
        backupButton.setEnabled(!busy);
        browseButton.setEnabled(!busy);
        fileField.setEnabled(!busy);
        for (JCheckBox box : checkBoxes.keySet()) {
            box.setEnabled(!busy);
        }
        // Packing again resizes the dialog as the progress bar appears or disappears.
        pack();
    }

    /**
     * Writes folders into a zip file, each as a top folder of the archive.
     * The lock files of open databases are left out.
     *
     * @param folders the folders, by the name they get in the archive
     * @param zipFile the archive to write
     * @param progress told the percentage of files written
     * @throws IOException if a folder can't be read or the archive written
     */
    private static void zip(Map<String, File> folders, File zipFile, IntConsumer progress)
            throws IOException {
        // First pass: list every path so the total is known before writing; the second pass writes
        // the entries and reports the share done.
        Map<String, List<Path>> content = new LinkedHashMap<>();
        int total = 0;
        for (Map.Entry<String, File> folder : folders.entrySet()) {
            try (Stream<Path> paths = Files.walk(folder.getValue().toPath())) {
                // Files.walk includes the folder itself. Sorting fixes the entry order by path,
                // and names ending in .lock.db are skipped.
                List<Path> list = paths.sorted()
                        .filter(p -> !p.getFileName().toString().endsWith(".lock.db"))
                        .collect(Collectors.toList());
                content.put(folder.getKey(), list);
                total += list.size();
            }
        }
        int written = 0;
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(zipFile.toPath())))) {
            for (Map.Entry<String, List<Path>> folder : content.entrySet()) {
                Path root = folders.get(folder.getKey()).toPath();
                for (Path path : folder.getValue()) {
                    List<String> parts = new ArrayList<>();
                    parts.add(folder.getKey());
                    // Relativizing the root against itself yields one empty element, which is
                    // skipped, so the root becomes the entry "data/". For example, root /x/data
                    // with key "data" and path /x/data/db/a.txt gives "data/db/a.txt".
                    for (Path part : root.relativize(path)) {
                        if (!part.toString().isEmpty()) {
                            parts.add(part.toString());
                        }
                    }
                    // Zip entry names use forward slashes whatever the platform separator is.
                    String name = String.join("/", parts);
                    if (Files.isDirectory(path)) {
                        // The trailing slash marks a directory entry, which has no content.
                        out.putNextEntry(new ZipEntry(name + "/"));
                    } else {
                        out.putNextEntry(new ZipEntry(name));
                        try (InputStream in = Files.newInputStream(path)) {
                            FileUtil.copy(in, out);
                        }
                    }
                    out.closeEntry();
                    written++;
                    // Integer percentage of entries written, so 3 of 8 gives 300 / 8 = 37, and the
                    // last entry gives 100.
                    progress.accept(written * 100 / total);
                }
            }
        }
    }
}
