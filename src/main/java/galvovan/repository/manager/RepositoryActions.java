/*
 * Builds the Swing actions of the repository manager and runs them against whichever repository
 * source view reports itself active; with no active view every action does nothing. The
 * constructor registers one disabled action per ActionID, and the views enable them. Most actions
 * first ask the user for input on the event dispatch thread, through JOptionPane or UIInputDialog.
 * Creation then runs in a SwingWorker that adds the new tree node itself, while renames and
 * removals go through runAndReload, which reloads the whole source afterwards. All of this shares
 * the manager window, the language bundle and the map of actions.
 */
package galvovan.repository.manager;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.config.repository.RepositoryConfigurationFactory;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.dialog.UIInputDialog;

/**
 * The actions of the repository manager. Each works on the repository source
 * view that is active and on its selection; the view enables and disables
 * them.
 */
public class RepositoryActions {

    /**
     * The actions there are.
     */
    public enum ActionID {
        /**
         * Each constant gets exactly one action from the constructor, so getAction returns a
         * non-null action for every constant.
         */
        NEW_REPOSITORY,
        OPEN_REPOSITORY,
        RENAME_REPOSITORY,
        REMOVE_REPOSITORIES,
        WORKSPACES,
        NEW_FOLDER,
        RENAME_FOLDER,
        REMOVE_FOLDER,
        TOGGLE_FOLDERS,
        REFRESH,
        BACKUP_REPOSITORIES,
        RESTORE_REPOSITORIES,
        RESTORE_DEMO_REPOSITORY
    }

    /**
     * These two configuration identifiers are tried first by loadConfigurations; one whose content
     * the model cannot load is left out of the new-repository dialog.
     */
    private static final String STANDARD_CONFIGURATION = "f486baf0-c231-11de-8a39-0800200c9a66";
    private static final String EXTENDED_CONFIGURATION = "f7f478de-0d3e-4b49-bc4d-eee3e5af6a7d";
    /**
     * Handed to UIInputDialog by askName as the length limit for repository and folder names typed
     * there.
     */
    private static final int MAX_NAME_LENGTH = 100;

    /**
     * Fetched once per instance; every label and message pattern in this class is read from it.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final RepositoryManager manager;
    /**
     * Filled completely by the constructor and never changed afterwards, so callers get the same
     * Action objects the views enable and disable.
     */
    private final Map<ActionID, Action> actions = new EnumMap<>(ActionID.class);

    /**
     * Creates the actions, all disabled.
     *
     * @param manager the repository manager whose views the actions work on
     */
    RepositoryActions(RepositoryManager manager) {
        this.manager = manager;
        add(ActionID.NEW_REPOSITORY, "RepositoryActions.newRepository", this::newRepository);
        // Opening and WORKSPACES share one method; the flag decides whether the repository is
        // worked in only in its current workspace.
        add(ActionID.OPEN_REPOSITORY, "RepositoryActions.openRepository", () -> openRepository(true));
        add(ActionID.RENAME_REPOSITORY, "RepositoryActions.renameRepository", this::renameRepository);
        add(ActionID.REMOVE_REPOSITORIES, "RepositoryActions.removeRepositories", this::removeRepositories);
        add(ActionID.WORKSPACES, "RepositoryActions.workspaces", () -> openRepository(false));
        add(ActionID.NEW_FOLDER, "RepositoryActions.newFolder", this::newFolder);
        add(ActionID.RENAME_FOLDER, "RepositoryActions.renameFolder", this::renameFolder);
        add(ActionID.REMOVE_FOLDER, "RepositoryActions.removeFolder", this::removeFolder);
        add(ActionID.TOGGLE_FOLDERS, "RepositoryActions.toggleFolders", this::toggleFolders);
        // REFRESH and the backup and restore actions simply hand the active view, or its model, to
        // a method of that view.
        add(ActionID.REFRESH, "RepositoryActions.refresh", () -> withView(view -> view.getModel().reload()));
        add(ActionID.BACKUP_REPOSITORIES, "RepositoryActions.backupRepositories",
                () -> withView(RepositorySourceView::backupRepositories));
        add(ActionID.RESTORE_REPOSITORIES, "RepositoryActions.restoreRepositories",
                () -> withView(RepositorySourceView::restoreRepositories));
        add(ActionID.RESTORE_DEMO_REPOSITORY, "RepositoryActions.restoreDemoRepository",
                () -> withView(RepositorySourceView::restoreDemoRepository));
    }

    /**
     * @param id the action
     * @return the action; the same object every time
     */
    public Action getAction(ActionID id) {
        return actions.get(id);
    }

    /**
     * The label is looked up once here, so a missing key fails at construction rather than when
     * the action fires; the action stays disabled until a view enables it.
     */
    private void add(ActionID id, String nameKey, Runnable work) {
        Action action = new AbstractAction(langBundle.getString(nameKey)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                work.run();
            }
        };
        action.setEnabled(false);
        actions.put(id, action);
    }

    /**
     * Returns the first view, in the manager's order, whose isActive is true, or null when none is
     * active.
     */
    private RepositorySourceView activeView() {
        for (RepositorySourceView view : manager.getViews()) {
            if (view.isActive()) {
                return view;
            }
        }
        return null;
    }

    /**
     * Skips the work entirely when no view is active, which is how the view-only actions become
     * no-ops.
     */
    private void withView(Consumer<RepositorySourceView> work) {
        RepositorySourceView view = activeView();
        if (view != null) {
            work.accept(view);
        }
    }

    /**
     * @return the folder new repositories and folders go into: the selected
     * folder while folders are shown, else the top folder
     */
    private static RepositorySourceModel.FolderNode targetFolder(RepositorySourceView view) {
        // When folders are hidden, or zero or several folders are selected, new items go to the
        // root node even if a folder is selected.
        Selection selection = view.getSelection();
        if (view.getModel().isShowFolders() && selection.isSingleFolder()) {
            return selection.getFolders().get(0);
        }
        return view.getModel().getRootNode();
    }

    private void newRepository() {
        RepositorySourceView view = activeView();
        // When the root node has no folder there is nowhere to create a repository, so the action
        // silently does nothing.
        if (view == null || view.getModel().getRootNode().getFolder() == null) {
            return;
        }
        RepositorySourceModel model = view.getModel();
        RepositorySourceModel.FolderNode parent = targetFolder(view);

        // The combo entries and uuids come from the same LinkedHashMap iteration, so combo index i
        // maps to uuids.get(i).
        Map<String, String> configurations = loadConfigurations(model);
        List<String> uuids = new ArrayList<>(configurations.keySet());
        JComboBox<String> configurationBox = new JComboBox<>(configurations.values().toArray(new String[0]));
        JTextField nameField = new JTextField(25);

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 6);
        c.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(langBundle.getString("RepositoryActions.repositoryName")), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(nameField, c);
        c.gridx = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.NONE;
        panel.add(new JLabel(langBundle.getString("RepositoryActions.configuration")), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(configurationBox, c);

        String title = langBundle.getString("RepositoryActions.newRepository");
        String name;
        // The same panel is shown again after an empty name, so the chosen configuration is kept;
        // a name of only spaces counts as empty because of the trim. Cancel or closing the dialog
        // ends the action.
        do {
            int answer = JOptionPane.showConfirmDialog(manager, panel, title, JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE);
            if (answer != JOptionPane.OK_OPTION) {
                return;
            }
            name = nameField.getText().trim();
            if (name.isEmpty()) {
                showMessage("RepositoryActions.nameEmpty", title);
            }
        } while (name.isEmpty());

        final String repositoryName = name;
        // An empty combo reports index -1, so no configuration UUID is passed on and
        // loadConfigurationContent receives null.
        final String uuid = configurationBox.getSelectedIndex() < 0 ? null : uuids.get(configurationBox.getSelectedIndex());
        // The wait cursor is reset first thing in done, so it is restored on success, on a
        // reported problem and on an exception alike.
        manager.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new SwingWorker<CreateRepositoryResult, Void>() {
            @Override
            protected CreateRepositoryResult doInBackground() throws Exception {
                // Loading the configuration and creating the repository happen off the event
                // dispatch thread; the tree is only touched later in done.
                String config = model.loadConfigurationContent(uuid);
                return model.createRepositoryImpl(parent, repositoryName, false, config);
            }

            @Override
            protected void done() {
                manager.setCursor(Cursor.getDefaultCursor());
                try {
                    CreateRepositoryResult result = get();
                    switch (result.getMessage()) {
                        case OK:
                            RepositorySourceModel.RepositoryNode node = new RepositorySourceModel.RepositoryNode(parent,
                                    result.getRepository());
                            // Unlike renames and removals, a new repository is added to the tree
                            // directly and selected, without reloading the source.
                            parent.addRepository(node);
                            view.select(node);
                            break;
                        case DUPLICATE:
                            showMessage("RepositoryActions.duplicateRepository", title, repositoryName);
                            break;
                        case FOLDER_EXISTS:
                            showMessage("RepositoryActions.folderExists", title, repositoryName);
                            break;
                        case ILLEGAL_CHARACTERS:
                            showMessage("RepositoryActions.illegalCharacters", title, repositoryName);
                            break;
                        // Any other result message, including ones added to the result type later,
                        // is shown as an unknown error.
                        default:
                            showMessage("RepositoryActions.unknownError", title, repositoryName);
                            break;
                    }
                } catch (Exception ex) {
                    ExceptionHandler.show(ex);
                }
            }
        }.execute();
    }

    /**
     * @return the names of the configurations new repositories can be created
     * with, by UUID: the built-in ones first
     */
    private static Map<String, String> loadConfigurations(RepositorySourceModel model) {
        // Insertion order is the dialog's order: the built-in configurations first, then the
        // model's configurations sorted case-insensitively by name, e.g. "beta" and "Alpha" become
        // Alpha, beta.
        Map<String, String> configurations = new LinkedHashMap<>();
        for (String uuid : new String[]{STANDARD_CONFIGURATION, EXTENDED_CONFIGURATION}) {
            String content = model.loadConfigurationContent(uuid);
            if (content != null) {
                try {
                    // The display name is read from the configuration content; if reading fails
                    // the failure is logged and that configuration is left out rather than ending
                    // the dialog.
                    configurations.put(uuid, RepositoryConfigurationFactory.readConfigurationName(
                            new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))));
                } catch (Exception ex) {
                    Logger.getLogger(RepositoryActions.class.getName()).log(Level.WARNING, null, ex);
                }
            }
        }
        // putIfAbsent keeps a built-in configuration at the front with its own name when the model
        // also lists it.
        model.loadConfigurations().entrySet().stream()
                .sorted((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getValue(), b.getValue()))
                .forEach(e -> configurations.putIfAbsent(e.getKey(), e.getValue()));
        return configurations;
    }

    /**
     * Opens the selected repository and shows it in the main window.
     *
     * @param singleWorkspace true to work in the repository's current
     * workspace only, false to offer its other workspaces as well
     */
    private void openRepository(boolean singleWorkspace) {
        RepositorySourceView view = activeView();
        if (view == null || !view.getSelection().isSingleRepository()) {
            return;
        }
        // Only one repository may be selected, so the first entry of the selection is that
        // repository.
        MTRepositoryConnection repository = view.getSelection().getRepositories().get(0).getRepository();
        // The lambda given to openRepositoryConnection starts the workspace through
        // Application.startupWorkspace; a failed future is only logged, not shown to the user.
        view.getModel().openRepositoryConnection(repository, null, () ->
                Application.startupWorkspace(false, singleWorkspace).whenComplete((opened, ex) -> {
                    if (ex != null) {
                        Logger.getLogger(RepositoryActions.class.getName()).log(Level.SEVERE,
                                "Could not open the models of " + repository.getName(), ex);
                    }
                }));
    }

    private void renameRepository() {
        RepositorySourceView view = activeView();
        if (view == null || !view.getSelection().isSingleRepository()) {
            return;
        }
        RepositorySourceModel model = view.getModel();
        RepositorySourceModel.RepositoryNode node = view.getSelection().getRepositories().get(0);
        String title = langBundle.getString("RepositoryActions.renameRepository");
        String oldName = node.getRepository().getName();
        String newName = askName(title, oldName);
        // Cancelling, or confirming the unchanged name, ends the action without touching the
        // source.
        if (newName == null || newName.equals(oldName)) {
            return;
        }
        // The clash check only covers repositories of the same parent folder and runs before any
        // background work.
        if (node.getParent().hasRepository(newName)) {
            showMessage("RepositoryActions.duplicateRepository", title, newName);
            return;
        }
        // The server is captured before renaming so the start page can be told afterwards; it is
        // null for a repository that is not a server connection.
        Server server = serverOf(node.getRepository());
        runAndReload(model, () -> model.renameRepositoryImpl(node, newName),
                () -> manager.getStartPage().repositoryRenamed(server, oldName, newName));
    }

    private void removeRepositories() {
        RepositorySourceView view = activeView();
        if (view == null || !view.getSelection().isRepositories()) {
            return;
        }
        RepositorySourceModel model = view.getModel();
        // A copy, so a change of selection while the background removal runs cannot alter the list
        // being removed.
        List<RepositorySourceModel.RepositoryNode> nodes = new ArrayList<>(view.getSelection().getRepositories());
        StringBuilder names = new StringBuilder();
        for (RepositorySourceModel.RepositoryNode node : nodes) {
            names.append("\n  ").append(node.getRepository().getName());
        }
        int answer = JOptionPane.showConfirmDialog(manager,
                String.format(langBundle.getString("RepositoryActions.confirmRemoveRepositories"), names),
                langBundle.getString("RepositoryActions.removeRepositories"), JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }
        // Runs in the background in selection order; the first repository that is not local throws
        // and stops the loop, leaving the earlier ones already deleted, and the source is reloaded
        // either way.
        runAndReload(model, () -> {
            for (RepositorySourceModel.RepositoryNode node : nodes) {
                MTRepositoryConnection repository = node.getRepository();
                if (!(repository instanceof MTLocalRepositoryConnection)) {
                    throw new UnsupportedOperationException("Can not remove the repository " + repository.getName());
                }
                Server server = serverOf(repository);
                String name = repository.getName();
                // The whole data directory of the local repository is deleted, not just its entry
                // in the tree.
                FileUtil.deltree(((MTLocalRepositoryConnection) repository).getDataSource().getDirectory());
                // The start page is updated through invokeLater because this code runs on the
                // worker thread, not the event dispatch thread.
                SwingUtilities.invokeLater(() -> manager.getStartPage().repositoryRemoved(server, name));
            }
        }, null);
    }

    private void newFolder() {
        RepositorySourceView view = activeView();
        if (view == null || view.getModel().getRootNode().getFolder() == null) {
            return;
        }
        RepositorySourceModel model = view.getModel();
        RepositorySourceModel.FolderNode parent = targetFolder(view);
        String title = langBundle.getString("RepositoryActions.newFolder");
        // An empty initial text is offered; a cancelled dialog returns null and ends the action.
        String name = askName(title, "");
        if (name == null) {
            return;
        }
        new SwingWorker<CreateFolderResult, Void>() {
            @Override
            protected CreateFolderResult doInBackground() throws Exception {
                return model.createFolderImpl(parent, name);
            }

            @Override
            protected void done() {
                try {
                    CreateFolderResult result = get();
                    switch (result.getMessage()) {
                        case OK:
                            RepositorySourceModel.FolderNode node = new RepositorySourceModel.FolderNode(model, parent,
                                    result.getFolder());
                            // As with new repositories, the folder node is added and selected
                            // directly instead of reloading the source.
                            parent.addFolder(node);
                            view.select(node);
                            break;
                        case EXISTING_REPOSITORY:
                            showMessage("RepositoryActions.duplicateRepository", title, name);
                            break;
                        case EXISTING_FOLDER:
                            showMessage("RepositoryActions.existingFolder", title, name);
                            break;
                        // Every result other than success and the two clashes is reported as
                        // illegal characters.
                        default:
                            showMessage("RepositoryActions.illegalCharacters", title, name);
                            break;
                    }
                } catch (Exception ex) {
                    ExceptionHandler.show(ex);
                }
            }
        }.execute();
    }

    private void renameFolder() {
        // A node is returned only when activeView found a view, so the view's model is read from
        // activeView again below.
        RepositorySourceModel.FolderNode node = selectedSubFolder();
        if (node == null) {
            return;
        }
        RepositorySourceModel model = activeView().getModel();
        String title = langBundle.getString("RepositoryActions.renameFolder");
        String oldName = node.getFolder().getName();
        String newName = askName(title, oldName);
        if (newName == null || newName.equals(oldName)) {
            return;
        }
        RepositorySourceModel.FolderNode parent = node.getParent();
        // Names are compared exactly, so a folder differing only in case from a sibling is allowed
        // here.
        for (RepositorySourceModel.FolderNode sibling : parent.getFolders()) {
            if (sibling.getFolder().getName().equals(newName)) {
                showMessage("RepositoryActions.existingFolder", title, newName);
                return;
            }
        }
        // A folder may not take the name of a repository in the same parent either, matching the
        // checks made when creating folders.
        if (parent.hasRepository(newName)) {
            showMessage("RepositoryActions.duplicateRepository", title, newName);
            return;
        }
        runAndReload(model, () -> model.renameFolderImpl(node, newName), null);
    }

    private void removeFolder() {
        RepositorySourceModel.FolderNode node = selectedSubFolder();
        if (node == null) {
            return;
        }
        RepositorySourceModel model = activeView().getModel();
        String title = langBundle.getString("RepositoryActions.removeFolder");
        String name = node.getFolder().getName();
        // A folder that reports repositories is refused with a message before any confirmation is
        // asked.
        if (node.hasRepositories()) {
            showMessage("RepositoryActions.folderNotEmpty", title, name);
            return;
        }
        int answer = JOptionPane.showConfirmDialog(manager,
                String.format(langBundle.getString("RepositoryActions.confirmRemoveFolder"), name), title,
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (answer == JOptionPane.YES_OPTION) {
            runAndReload(model, () -> model.removeFolderImpl(node), null);
        }
    }

    private void toggleFolders() {
        // Flips the model's flag; targetFolder reads it, so while folders are hidden new items
        // always go to the root node.
        withView(view -> view.getModel().setShowFolders(!view.getModel().isShowFolders()));
    }

    /**
     * @return the selected folder if exactly one folder other than the top
     * folder is selected, else null
     */
    private RepositorySourceModel.FolderNode selectedSubFolder() {
        RepositorySourceView view = activeView();
        if (view == null || !view.getSelection().isSingleFolder()) {
            return null;
        }
        RepositorySourceModel.FolderNode node = view.getSelection().getFolders().get(0);
        // The top folder can be selected but cannot be renamed or removed, so it yields null.
        return node.getFolder().isRoot() ? null : node;
    }

    /**
     * @return the name the user entered, trimmed, or null if the dialog was
     * cancelled
     */
    private String askName(String title, String initialName) {
        UIInputDialog dialog = new UIInputDialog(manager, title, initialName, false, MAX_NAME_LENGTH);
        dialog.setLocationRelativeTo(manager);
        dialog.setVisible(true);
        String value = dialog.getValue();
        // Surrounding spaces are dropped, e.g. "  Demo " becomes "Demo", which the callers then
        // compare with the old name.
        return value == null ? null : value.trim();
    }

    /**
     * Runs a change of the source in the background, then loads the source
     * again.
     *
     * @param model the source
     * @param change the change
     * @param onDone run on the event dispatch thread if the change succeeded,
     * may be null
     */
    private void runAndReload(RepositorySourceModel model, Change change, Runnable onDone) {
        // Unlike the creation workers, this one restores the cursor and then always reloads the
        // source, so the tree reflects whatever part of the change took effect.
        manager.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                change.run();
                return null;
            }

            @Override
            protected void done() {
                manager.setCursor(Cursor.getDefaultCursor());
                try {
                    get();
                    if (onDone != null) {
                        onDone.run();
                    }
                } catch (Exception ex) {
                    ExceptionHandler.show(ex);
                } finally {
                    // Reloading in finally means a failed change still refreshes the tree, for
                    // example after a removal that stopped halfway.
                    model.reload();
                }
            }
        }.execute();
    }

    /**
     * Returns null for local repositories, and for any connection that is not a server connection.
     */
    private static Server serverOf(MTRepositoryConnection repository) {
        if (repository instanceof MTServerRepositoryConnection) {
            return ((MTServerRepositoryConnection) repository).getServerConnection().getServer();
        }
        return null;
    }

    /**
     * The bundle entry is a String.format pattern, and args fill its placeholders, usually the
     * name the user entered.
     */
    private void showMessage(String key, String title, Object... args) {
        JOptionPane.showMessageDialog(manager, String.format(langBundle.getString(key), args), title,
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * A change of a repository source that may fail.
     */
    private interface Change {

        /**
         * Unlike Runnable it may throw checked exceptions, which the worker passes on to done
         * through get.
         */
        void run() throws Exception;
    }
}
