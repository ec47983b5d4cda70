package galvovan.repository.manager;

import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.util.ExceptionHandler;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.Version;
import se.pelrabex.mt.ui.UIProgressBar;

/**
 * A source of repositories, such as the local repository folder, presented as
 * a tree of folders and repositories.
 * <p>
 * The tree is read with {@link #loadContent()} in the background by
 * {@link #reload()}; listeners of the property "content" are told when the
 * tree has been replaced or a node has been added, and listeners of
 * "showFolders" when the folders are shown or hidden.
 */
public abstract class RepositorySourceModel {

    /** Property fired when the folders and repositories of the tree have changed. */
    static final String CONTENT_PROPERTY = "content";

    /** Property fired when the folders are shown or hidden. */
    static final String SHOW_FOLDERS_PROPERTY = "showFolders";

    private static final String SHOW_FOLDERS_SETTING = "repAdvancedView";

    private static final Comparator<FolderNode> FOLDER_ORDER = (a, b) -> String.CASE_INSENSITIVE_ORDER
            .compare(a.getFolder().getName(), b.getFolder().getName());

    private static final Comparator<RepositoryNode> REPOSITORY_ORDER = (a, b) -> String.CASE_INSENSITIVE_ORDER
            .compare(a.getRepository().getName(), b.getRepository().getName());

    private final MTStore store;
    private final UIProgressBar progressBar;
    private final Shell shell;
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private FolderNode rootNode = new FolderNode(this, null, null);
    private boolean showFolders;
    private int loadCount;
    private volatile boolean loading;

    /**
     * Subclasses call {@link #reload()} at the end of their constructor.
     *
     * @param store the store the repositories are opened in
     * @param progressBar shows that the content is being loaded
     * @param shell the shell, passed on to the connections
     */
    RepositorySourceModel(MTStore store, UIProgressBar progressBar, Shell shell) {
        this.store = store;
        this.progressBar = progressBar;
        this.shell = shell;
        this.showFolders = ApplicationProperties.getBoolean(SHOW_FOLDERS_SETTING, false);
    }

    abstract void dispose();

    /**
     * @return true if the folders of the source may be shown
     */
    abstract boolean isFoldersEnabled();

    abstract boolean isRepositoryTemplatesEnabled();

    abstract void setRepositoryTemplatesEnabled(boolean enabled);

    /**
     * @return the top folder of the source, as loaded by the last
     * {@link #loadContent()}
     */
    abstract RepositoryFolder getRootFolder();

    /**
     * Reads the folders and repositories of the source. Called off the event
     * dispatch thread.
     *
     * @return for each folder, its sub-folders and its repositories
     * @throws IOException if the source could not be read
     */
    abstract Map<RepositoryFolder, Map.Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> loadContent()
            throws IOException;

    /**
     * @return the names of the repository configurations of the source, by
     * configuration UUID
     */
    abstract Map<String, String> loadConfigurations();

    /**
     * @param uuid the UUID of a configuration
     * @return the configuration XML, or null if there is no such configuration
     */
    abstract String loadConfigurationContent(String uuid);

    /**
     * Opens a repository in the store.
     *
     * @param repository the repository to open
     * @param onOk run in the background when the repository is open, may be
     * null
     * @param onOkEDT run on the event dispatch thread when the repository is
     * open, may be null
     */
    abstract void openRepositoryConnection(MTRepositoryConnection repository, Runnable onOk, Runnable onOkEDT);

    abstract CreateRepositoryResult createRepositoryImpl(FolderNode parent, String name, boolean createFromTemplate,
            String config);

    abstract CreateRepositoryResult createRepositoryImpl(FolderNode parent, String name, long templateId,
            Collection<Long> enabledLanguages, long defaultLanguage);

    abstract CreateFolderResult createFolderImpl(FolderNode parent, String name);

    abstract void removeFolderImpl(FolderNode folder) throws Exception;

    abstract void moveRepositoriesImpl(Collection<RepositoryNode> repositories, FolderNode newParent)
            throws Exception;

    abstract void moveFoldersImpl(Collection<FolderNode> folders, FolderNode newParent) throws Exception;

    abstract void renameRepositoryImpl(RepositoryNode repository, String newName) throws Exception;

    abstract void renameFolderImpl(FolderNode folder, String newName) throws Exception;

    abstract List<MTRepositoryHeader> loadTemplates();

    /**
     * Reads the content of the source again, in the background, and replaces
     * the tree when done. May be called from any thread.
     */
    void reload() {
        loading = true;
        if (SwingUtilities.isEventDispatchThread()) {
            startLoading();
        } else {
            SwingUtilities.invokeLater(this::startLoading);
        }
    }

    /**
     * @return true while a {@link #reload()} is under way
     */
    boolean isLoading() {
        return loading;
    }

    /**
     * @return the repositories of all folders
     */
    public List<? extends MTRepositoryConnection> getAllRepositories() {
        List<MTRepositoryConnection> result = new ArrayList<>();
        collectRepositories(rootNode, result);
        return result;
    }

    /**
     * @return the repositories of the top folder
     */
    public List<? extends MTRepositoryConnection> getRootRepositories() {
        List<MTRepositoryConnection> result = new ArrayList<>();
        for (RepositoryNode node : rootNode.getRepositories()) {
            result.add(node.getRepository());
        }
        return result;
    }

    /**
     * Shows or hides the folders, and fires "showFolders".
     *
     * @param showFolders true to show the folders
     * @return the previous value
     */
    boolean setShowFolders(boolean showFolders) {
        boolean oldValue = this.showFolders;
        this.showFolders = showFolders;
        changeSupport.firePropertyChange(SHOW_FOLDERS_PROPERTY, oldValue, showFolders);
        return oldValue;
    }

    /**
     * @return true if the folders are shown; never when the folders are not
     * enabled
     */
    boolean isShowFolders() {
        return showFolders && isFoldersEnabled();
    }

    /**
     * @param connection a repository
     * @return the application version the repository belongs to; this
     * implementation answers for repositories of the current version
     */
    protected String getVersion(MTRepositoryConnection connection) {
        Version version = Application.getVersion();
        return version.getMajor() + "." + version.getMinor();
    }

    Shell getShell() {
        return shell;
    }

    /**
     * @return the top node of the tree; its folder is null until the content
     * has been loaded
     */
    FolderNode getRootNode() {
        return rootNode;
    }

    MTStore getStore() {
        return store;
    }

    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    private void fireContentChanged() {
        changeSupport.firePropertyChange(CONTENT_PROPERTY, null, rootNode);
    }

    private void startLoading() {
        final int load = ++loadCount;
        loading = true;
        progressBar.setIndeterminate(true);
        progressBar.setVisible(true);
        new SwingWorker<Map<RepositoryFolder, Map.Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>>, Void>() {
            @Override
            protected Map<RepositoryFolder, Map.Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> doInBackground()
                    throws Exception {
                return loadContent();
            }

            @Override
            protected void done() {
                if (load != loadCount) {
                    // a later reload replaces this one
                    return;
                }
                loading = false;
                progressBar.setVisible(false);
                progressBar.setIndeterminate(false);
                try {
                    rootNode = buildTree(get());
                } catch (InterruptedException ex) {
                    Logger.getLogger(RepositorySourceModel.class.getName()).log(Level.WARNING, null, ex);
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ex) {
                    rootNode = new FolderNode(RepositorySourceModel.this, null, getRootFolder());
                    ExceptionHandler.show(ex.getCause() != null ? ex.getCause() : ex);
                }
                fireContentChanged();
            }
        }.execute();
    }

    private FolderNode buildTree(Map<RepositoryFolder, Map.Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> content) {
        RepositoryFolder root = getRootFolder();
        for (RepositoryFolder folder : content.keySet()) {
            if (folder.isRoot()) {
                root = folder;
                break;
            }
        }
        return buildNode(null, root, content);
    }

    private FolderNode buildNode(FolderNode parent, RepositoryFolder folder,
            Map<RepositoryFolder, Map.Entry<List<RepositoryFolder>, List<MTRepositoryConnection>>> content) {
        FolderNode node = new FolderNode(this, parent, folder);
        Map.Entry<List<RepositoryFolder>, List<MTRepositoryConnection>> entry = content.get(folder);
        if (entry != null) {
            for (RepositoryFolder subFolder : entry.getKey()) {
                node.folders.add(buildNode(node, subFolder, content));
            }
            for (MTRepositoryConnection repository : entry.getValue()) {
                node.repositories.add(new RepositoryNode(node, repository));
            }
            node.folders.sort(FOLDER_ORDER);
            node.repositories.sort(REPOSITORY_ORDER);
        }
        return node;
    }

    private static void collectRepositories(FolderNode folder, List<MTRepositoryConnection> result) {
        for (RepositoryNode node : folder.getRepositories()) {
            result.add(node.getRepository());
        }
        for (FolderNode child : folder.getFolders()) {
            collectRepositories(child, result);
        }
    }

    /**
     * A folder in the tree of a repository source.
     */
    public static class FolderNode {

        private final RepositorySourceModel model;
        private final FolderNode parent;
        private final RepositoryFolder folder;
        private final List<FolderNode> folders = new ArrayList<>();
        private final List<RepositoryNode> repositories = new ArrayList<>();

        FolderNode(RepositorySourceModel model, FolderNode parent, RepositoryFolder folder) {
            this.model = model;
            this.parent = parent;
            this.folder = folder;
        }

        RepositoryFolder getFolder() {
            return folder;
        }

        /**
         * @return the folder holding this one, or null for the top folder
         */
        FolderNode getParent() {
            return parent;
        }

        List<FolderNode> getFolders() {
            return Collections.unmodifiableList(folders);
        }

        List<RepositoryNode> getRepositories() {
            return Collections.unmodifiableList(repositories);
        }

        /**
         * @param name a repository name
         * @return true if this folder holds a repository with that name
         */
        boolean hasRepository(String name) {
            for (RepositoryNode node : repositories) {
                if (node.getRepository().getName().equals(name)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * @return true if this folder or any folder in it holds a repository
         */
        boolean hasRepositories() {
            if (!repositories.isEmpty()) {
                return true;
            }
            for (FolderNode child : folders) {
                if (child.hasRepositories()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Adds a repository to this folder and tells the model's listeners.
         * Called on the event dispatch thread.
         */
        void addRepository(RepositoryNode node) {
            repositories.add(node);
            repositories.sort(REPOSITORY_ORDER);
            model.fireContentChanged();
        }

        /**
         * Adds a sub-folder to this folder and tells the model's listeners.
         * Called on the event dispatch thread.
         */
        void addFolder(FolderNode node) {
            folders.add(node);
            folders.sort(FOLDER_ORDER);
            model.fireContentChanged();
        }
    }

    /**
     * A repository in the tree of a repository source.
     */
    public static class RepositoryNode {

        private final FolderNode parent;
        private final MTRepositoryConnection repository;

        RepositoryNode(FolderNode parent, MTRepositoryConnection repository) {
            this.parent = parent;
            this.repository = repository;
        }

        MTRepositoryConnection getRepository() {
            return repository;
        }

        /**
         * @return the folder holding the repository
         */
        FolderNode getParent() {
            return parent;
        }
    }
}
