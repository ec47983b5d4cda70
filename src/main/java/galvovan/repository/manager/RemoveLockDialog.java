package galvovan.repository.manager;

import galvovan.language.Babel;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;

/**
 * Explains that a local repository could not be opened because its database
 * is locked, and offers to remove the lock file ({@code *.lock.db}) that the
 * database left behind. The repositories looked at are those selected in the
 * local repository view, or all local repositories if none is selected.
 */
public class RemoveLockDialog {

    private static final String LOCK_FILE_SUFFIX = ".lock.db";

    private RemoveLockDialog() {
    }

    /**
     * Shows the explanation and removes the lock files if the user agrees.
     *
     * @param parent the owner of the dialog, may be null
     */
    public static void show(Component parent) {
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        String title = langBundle.getString("RemoveLockDialog.title");
        List<File> lockFiles = findLockFiles();
        if (lockFiles.isEmpty()) {
            JOptionPane.showMessageDialog(parent, langBundle.getString("RemoveLockDialog.noLockFile"), title,
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        StringBuilder files = new StringBuilder();
        for (File file : lockFiles) {
            files.append("\n  ").append(file.getAbsolutePath());
        }
        Object[] options = {langBundle.getString("RemoveLockDialog.remove"), langBundle.getString("Cancel")};
        int answer = JOptionPane.showOptionDialog(parent,
                String.format(langBundle.getString("RemoveLockDialog.message"), files), title,
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
        if (answer != 0) {
            return;
        }

        StringBuilder failed = new StringBuilder();
        for (File file : lockFiles) {
            if (!file.delete() && file.exists()) {
                failed.append("\n  ").append(file.getAbsolutePath());
            }
        }
        if (failed.length() > 0) {
            JOptionPane.showMessageDialog(parent,
                    String.format(langBundle.getString("RemoveLockDialog.removeFailed"), failed), title,
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private static List<File> findLockFiles() {
        List<MTLocalRepositoryConnection> repositories = new ArrayList<>();
        for (RepositorySourceView view : RepositoryManager.instance().getViews()) {
            if (view instanceof LocalRepositorySourceView) {
                Selection selection = view.getSelection();
                if (selection.isRepositories()) {
                    for (RepositorySourceModel.RepositoryNode node : selection.getRepositories()) {
                        repositories.add((MTLocalRepositoryConnection) node.getRepository());
                    }
                } else {
                    repositories.addAll(((LocalRepositorySourceView) view).getModel().getAllRepositories());
                }
            }
        }
        List<File> lockFiles = new ArrayList<>();
        for (MTLocalRepositoryConnection repository : repositories) {
            File[] files = repository.getDataSource().getDirectory()
                    .listFiles((dir, name) -> name.endsWith(LOCK_FILE_SUFFIX));
            if (files != null) {
                for (File file : files) {
                    lockFiles.add(file);
                }
            }
        }
        return lockFiles;
    }
}
