/*
 * Shows the folder and repository tree of a RepositorySourceModel in a JTree and rebuilds it
 * whenever the model fires "content" or "showFolders", keeping selected nodes by a path key. Each
 * tree selection change is turned into a Selection and fired as "selection". Enter, double click,
 * the context menu and drag and drop reach RepositoryActions or the model's move methods, and the
 * actions run only while the view is active. "New repository" and "open repository" requests stay
 * pending until the view is active and the content is loaded, and are retried after each content
 * change.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Shows the repositories of one {@link RepositorySourceModel} in the
 * repository manager: a tool bar, the repository tree (the view "tree") and
 * the further views the subclass creates.
 * <p>
 * Fires "selection", with the new {@link Selection} as value, when the
 * selection of the tree changes. The repository manager activates the view
 * when it is shown; {@link #createOnActivate()} and {@link #openOnActivate()}
 * then carry out a "new repository" or "open repository" that was asked for
 * while the view was not active.
 */
public abstract class RepositorySourceView extends JComponent {

    /** The name of the repository tree view. */
    static final String TREE_VIEW = "tree";

    /**
     * Fired from updateSelection through JComponent's property support, with the previous and the
     * new Selection.
     */
    private static final String SELECTION_PROPERTY = "selection";
    /**
     * A JVM-local object flavor, so a drag hands over the Selection object itself and works only
     * inside this JVM.
     */
    private static final DataFlavor NODES_FLAVOR = createNodesFlavor();

    private final RepositorySourceModel model;
    private final RepositoryActions actions;
    /**
     * The empty root is only a placeholder; rebuildTree replaces the root with setRoot on every
     * model change.
     */
    private final DefaultTreeModel treeModel = new DefaultTreeModel(new DefaultMutableTreeNode());
    private final JTree tree = new JTree(treeModel);
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cards = new JPanel(cardLayout);
    /**
     * Filled by addViewButton only when createViews returned views, so setCurrentView must allow a
     * name with no button.
     */
    private final Map<String, JToggleButton> viewButtons = new HashMap<>();
    /**
     * Caches the version text per repository node; rebuildTree clears it because a reload creates
     * new node objects.
     */
    private final Map<RepositorySourceModel.RepositoryNode, String> versions = new HashMap<>();
    /**
     * Kept in a field so dispose can remove the same listener instance from both properties.
     */
    private final PropertyChangeListener modelListener;
    /**
     * Starts as an empty Selection rather than null, so getSelection and the mouse and drag
     * handlers never see null.
     */
    private Selection selection = new Selection(Collections.emptyList(), Collections.emptyList());
    private String currentView = TREE_VIEW;
    private boolean active;
    private boolean built;
    /**
     * While true, updateSelection does nothing, so the transient selection changes caused by
     * setRoot fire no event and listeners get one "selection" after the rebuild.
     */
    private boolean rebuilding;
    /**
     * Set by requestCreate and cleared once createOnActivate runs the action.
     */
    private boolean createPending;
    /**
     * The name of the repository to open, or null; a later requestOpen replaces an earlier name.
     */
    private String openPending;

    /**
     * @param model the repositories to show
     * @param actions the actions of the repository manager
     */
    RepositorySourceView(RepositorySourceModel model, RepositoryActions actions) {
        this.model = model;
        this.actions = actions;
        setLayout(new BorderLayout());

        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new NodeRenderer());
        // Several folders and repositories may be selected together, which Selection and the drag
        // handler both support.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.addTreeSelectionListener(e -> updateSelection());
        tree.addMouseListener(new TreeMouseHandler());
        // Enter goes through perform, so it does nothing while the view is inactive or the open
        // action is disabled.
        tree.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "openRepository");
        tree.getActionMap().put("openRepository", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                perform(RepositoryActions.ActionID.OPEN_REPOSITORY);
            }
        });
        tree.setDragEnabled(true);
        // DropMode.ON drops onto a row; dropTarget turns a repository row into the folder that
        // holds it.
        tree.setDropMode(DropMode.ON);
        tree.setTransferHandler(new MoveHandler());

        JScrollPane scrollPane = new JScrollPane(tree);
        scrollPane.setBorder(null);
        cards.add(scrollPane, TREE_VIEW);
        add(cards, BorderLayout.CENTER);

        // Both properties rebuild the tree, but only "content" retries the pending requests, since
        // that event follows the end of a load.
        modelListener = e -> {
            rebuildTree();
            if (RepositorySourceModel.CONTENT_PROPERTY.equals(e.getPropertyName())) {
                createOnActivate();
                openOnActivate();
            }
        };
        model.addPropertyChangeListener(RepositorySourceModel.CONTENT_PROPERTY, modelListener);
        model.addPropertyChangeListener(RepositorySourceModel.SHOW_FOLDERS_PROPERTY, modelListener);
        // Shows the model's current root, which may still be the empty one before the first load
        // finishes.
        rebuildTree();
    }

    /**
     * @return true if repositories can be created from templates in this
     * source
     */
    abstract boolean isTemplatesEnabled();

    abstract boolean canCreateTemplate();

    /**
     * @return the name of the source, shown on its tab
     */
    abstract String getTitle();

    /**
     * @return the views to show besides the repository tree, each with its
     * name
     */
    abstract Map<JComponent, String> createViews();

    /**
     * @param selection the current selection
     * @return the context menu for the selection
     */
    abstract JPopupMenu getPopupMenu(Selection selection);

    abstract void backupRepositories();

    abstract void restoreDemoRepository();

    abstract void restoreRepositories();

    /**
     * Makes this the view the repository manager's actions work on. The tool
     * bar and the further views are created on the first activation.
     */
    void activate() {
        // The tool bar and the further views are built on the first activation only, so
        // createViews is called once per view.
        if (!built) {
            built = true;
            add(createToolBar(), BorderLayout.NORTH);
            Map<JComponent, String> views = createViews();
            // With no further views there is no switcher and no view buttons at all.
            if (!views.isEmpty()) {
                add(createViewSwitcher(views), BorderLayout.SOUTH);
            }
            revalidate();
            repaint();
        }
        active = true;
    }

    /**
     * Stops this view from being the one the actions work on.
     */
    void deactivate() {
        active = false;
    }

    /**
     * Releases the listeners of the view and disposes its model.
     */
    void dispose() {
        active = false;
        // Listeners are removed before the model is disposed, so the disposed model cannot trigger
        // a rebuild of this view.
        model.removePropertyChangeListener(RepositorySourceModel.CONTENT_PROPERTY, modelListener);
        model.removePropertyChangeListener(RepositorySourceModel.SHOW_FOLDERS_PROPERTY, modelListener);
        model.dispose();
    }

    /**
     * @param view the name of the view to show, {@link #TREE_VIEW} or a name
     * from {@link #createViews()}
     */
    void setCurrentView(String view) {
        currentView = view;
        // CardLayout shows nothing new for an unknown name, but currentView is still updated.
        cardLayout.show(cards, view);
        JToggleButton button = viewButtons.get(view);
        if (button != null) {
            button.setSelected(true);
        }
    }

    String getCurrentView() {
        return currentView;
    }

    public RepositorySourceModel getModel() {
        return model;
    }

    /**
     * @return an empty tool bar, for the subclass to fill
     */
    UIToolBar createToolBar() {
        return new UIToolBar(SwingConstants.HORIZONTAL);
    }

    RepositoryActions getActions() {
        return actions;
    }

    /**
     * @return the selection of the repository tree, never null
     */
    Selection getSelection() {
        return selection;
    }

    boolean isActive() {
        return active;
    }

    /**
     * @return the frame showing this view, or null if it is not shown
     */
    Frame getParentFrame() {
        Window window = SwingUtilities.getWindowAncestor(this);
        // Null when the view is not in a window or its window is a dialog rather than a frame;
        // JOptionPane then uses a default parent.
        return window instanceof Frame ? (Frame) window : null;
    }

    /**
     * Carries out a "new repository" asked for with {@link #requestCreate()},
     * once the view is active and its content has been loaded.
     */
    void createOnActivate() {
        // The model's root node has no folder until content is loaded, so a request made earlier
        // waits for the "content" event.
        if (createPending && active && model.getRootNode().getFolder() != null) {
            // Cleared before the action runs so a content event fired during the action cannot
            // start a second "new repository".
            createPending = false;
            setCurrentView(TREE_VIEW);
            // Clearing fires updateSelection right away, so the action sees an empty Selection.
            tree.clearSelection();
            perform(RepositoryActions.ActionID.NEW_REPOSITORY);
        }
    }

    /**
     * Opens the repository asked for with {@link #requestOpen(String)}, once
     * the view is active and its content has been loaded.
     */
    void openOnActivate() {
        // Unlike createOnActivate, this waits on the model's loading flag; the request stays
        // pending and the content listener retries it.
        if (openPending == null || !active || model.isLoading()) {
            return;
        }
        String name = openPending;
        // Cleared before searching, so a name that is not found is reported once and then dropped.
        openPending = null;
        DefaultMutableTreeNode found = null;
        // Searches in preorder and takes the first exact name match, so with folders shown a name
        // used in two folders opens the one met first.
        for (DefaultMutableTreeNode node : treeNodes()) {
            if (node.getUserObject() instanceof RepositorySourceModel.RepositoryNode
                    && name.equals(((RepositorySourceModel.RepositoryNode) node.getUserObject())
                            .getRepository().getName())) {
                found = node;
                break;
            }
        }
        if (found == null) {
            JOptionPane.showMessageDialog(getParentFrame(),
                    String.format(Babel.getInstance().getLanguageBundle()
                            .getString("RepositoryManager.repositoryNotFound"), name),
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        setCurrentView(TREE_VIEW);
        TreePath path = new TreePath(found.getPath());
        // Selecting the path updates selection synchronously, so OPEN_REPOSITORY sees exactly this
        // repository.
        tree.setSelectionPath(path);
        tree.scrollPathToVisible(path);
        perform(RepositoryActions.ActionID.OPEN_REPOSITORY);
    }

    /**
     * Asks for a new repository to be created in this source as soon as the
     * view is active.
     */
    void requestCreate() {
        createPending = true;
        // Tries at once; if the view is inactive or not loaded, the flag waits for activation or
        // the next content event.
        createOnActivate();
    }

    /**
     * Asks for a repository of this source to be opened as soon as the view
     * is active.
     *
     * @param repositoryName the name of the repository
     */
    void requestOpen(String repositoryName) {
        openPending = repositoryName;
        openOnActivate();
    }

    /**
     * Selects a folder or repository node of the model in the tree.
     *
     * @param node a {@link RepositorySourceModel.FolderNode} or
     * {@link RepositorySourceModel.RepositoryNode}
     */
    void select(Object node) {
        // Matches by identity, so a node taken from the model before a reload no longer matches
        // and nothing is selected.
        for (DefaultMutableTreeNode treeNode : treeNodes()) {
            if (treeNode.getUserObject() == node) {
                TreePath path = new TreePath(treeNode.getPath());
                tree.setSelectionPath(path);
                tree.scrollPathToVisible(path);
                return;
            }
        }
    }

    private void perform(RepositoryActions.ActionID id) {
        Action action = actions.getAction(id);
        // Both the active flag and the action's enabled state are checked, so key, mouse and
        // pending requests cannot act on an inactive view.
        if (active && action.isEnabled()) {
            action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        }
    }

    private JComponent createViewSwitcher(Map<JComponent, String> views) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        ButtonGroup group = new ButtonGroup();
        // The tree button comes first and is labelled with the source title; the other buttons
        // follow the iteration order of the returned map.
        addViewButton(panel, group, TREE_VIEW, getTitle());
        for (Map.Entry<JComponent, String> view : views.entrySet()) {
            // Each extra view is added to the card panel under its name, and its button text is
            // that same name.
            cards.add(view.getKey(), view.getValue());
            addViewButton(panel, group, view.getValue(), view.getValue());
        }
        // Marks the button of the view already shown, normally the tree view.
        viewButtons.get(currentView).setSelected(true);
        return panel;
    }

    private void addViewButton(JPanel panel, ButtonGroup group, String view, String text) {
        // The ButtonGroup keeps exactly one view button selected as the cards change.
        JToggleButton button = new JToggleButton(new AbstractAction(text) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setCurrentView(view);
            }
        });
        group.add(button);
        panel.add(button);
        viewButtons.put(view, button);
    }

    /**
     * Builds the tree again from the model, keeping the selection where the
     * same folders and repositories are still there.
     */
    private void rebuildTree() {
        // Selected nodes are remembered by path key, not by object, because a reload replaces
        // every node object.
        Set<String> selectedKeys = new HashSet<>();
        TreePath[] selectedPaths = tree.getSelectionPaths();
        if (selectedPaths != null) {
            for (TreePath path : selectedPaths) {
                selectedKeys.add(keyOf(((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject()));
            }
        }
        versions.clear();

        // Set before setRoot and reset in the finally block, so an exception cannot leave
        // selection events switched off.
        rebuilding = true;
        try {
            RepositorySourceModel.FolderNode rootNode = model.getRootNode();
            DefaultMutableTreeNode root;
            // Folders appear only if they are enabled, switched on and loaded; the visible root
            // row is then the top folder itself.
            if (model.isShowFolders() && rootNode.getFolder() != null) {
                root = createFolderTreeNode(rootNode);
                tree.setRootVisible(true);
            } else {
                // Flat view: repositories from every folder in one list sorted case-insensitively
                // by name, for example "alpha", "Beta", "gamma" regardless of their folders.
                root = new DefaultMutableTreeNode();
                List<RepositorySourceModel.RepositoryNode> all = new ArrayList<>();
                collectRepositoryNodes(rootNode, all);
                all.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getRepository().getName(),
                        b.getRepository().getName()));
                for (RepositorySourceModel.RepositoryNode node : all) {
                    root.add(new DefaultMutableTreeNode(node, false));
                }
                tree.setRootVisible(false);
            }
            treeModel.setRoot(root);
            // getRowCount grows as rows expand, so the loop also reaches rows revealed by earlier
            // expansions and ends with the whole tree open.
            for (int row = 0; row < tree.getRowCount(); row++) {
                tree.expandRow(row);
            }
            // A repository "Sales" in folder "Europe" has the key "r:/Europe/Sales" before and
            // after a reload, so its new node is selected again.
            List<TreePath> reselect = new ArrayList<>();
            for (DefaultMutableTreeNode node : treeNodes()) {
                if (node.getUserObject() != null && selectedKeys.contains(keyOf(node.getUserObject()))) {
                    reselect.add(new TreePath(node.getPath()));
                }
            }
            // An empty array clears the selection when none of the old nodes remain.
            tree.setSelectionPaths(reselect.toArray(new TreePath[0]));
        } finally {
            rebuilding = false;
        }
        // One update after the rebuild fires a single "selection" event for the restored
        // selection.
        updateSelection();
    }

    /**
     * Keeps the model's order: the sorted sub-folders first, then the sorted repositories.
     */
    private DefaultMutableTreeNode createFolderTreeNode(RepositorySourceModel.FolderNode folder) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(folder, true);
        for (RepositorySourceModel.FolderNode child : folder.getFolders()) {
            node.add(createFolderTreeNode(child));
        }
        for (RepositorySourceModel.RepositoryNode repository : folder.getRepositories()) {
            node.add(new DefaultMutableTreeNode(repository, false));
        }
        return node;
    }

    private static void collectRepositoryNodes(RepositorySourceModel.FolderNode folder,
            List<RepositorySourceModel.RepositoryNode> result) {
        result.addAll(folder.getRepositories());
        for (RepositorySourceModel.FolderNode child : folder.getFolders()) {
            collectRepositoryNodes(child, result);
        }
    }

    /**
     * A snapshot in preorder with the root first; the flat view's root has a null user object.
     */
    private List<DefaultMutableTreeNode> treeNodes() {
        List<DefaultMutableTreeNode> result = new ArrayList<>();
        Enumeration<?> e = ((DefaultMutableTreeNode) treeModel.getRoot()).preorderEnumeration();
        while (e.hasMoreElements()) {
            result.add((DefaultMutableTreeNode) e.nextElement());
        }
        return result;
    }

    /**
     * @return a key naming a folder or repository by its place, the same for
     * the nodes of the same folder or repository after a reload
     */
    private static String keyOf(Object node) {
        // Any other object, such as the flat view's null root object, gets the empty key.
        if (node instanceof RepositorySourceModel.RepositoryNode) {
            RepositorySourceModel.RepositoryNode repository = (RepositorySourceModel.RepositoryNode) node;
            // The folder path stays in the key even in the flat view, since nodes keep their
            // parent folder.
            return "r:" + folderPath(repository.getParent()) + "/" + repository.getRepository().getName();
        } else if (node instanceof RepositorySourceModel.FolderNode) {
            return "f:" + folderPath((RepositorySourceModel.FolderNode) node);
        }
        return "";
    }

    /**
     * The top folder and null both give "", so a folder "B" inside "A" under the top folder gives
     * "/A/B" and the top folder's key is "f:".
     */
    private static String folderPath(RepositorySourceModel.FolderNode folder) {
        if (folder == null || folder.getParent() == null) {
            return "";
        }
        return folderPath(folder.getParent()) + "/" + folder.getFolder().getName();
    }

    private void updateSelection() {
        if (rebuilding) {
            return;
        }
        List<RepositorySourceModel.FolderNode> folders = new ArrayList<>();
        List<RepositorySourceModel.RepositoryNode> repositories = new ArrayList<>();
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null) {
            for (TreePath path : paths) {
                // User objects other than folder and repository nodes are ignored.
                Object node = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
                if (node instanceof RepositorySourceModel.FolderNode) {
                    folders.add((RepositorySourceModel.FolderNode) node);
                } else if (node instanceof RepositorySourceModel.RepositoryNode) {
                    repositories.add((RepositorySourceModel.RepositoryNode) node);
                }
            }
        }
        Selection oldSelection = selection;
        selection = new Selection(folders, repositories);
        firePropertyChange(SELECTION_PROPERTY, oldSelection, selection);
    }

    private String versionOf(RepositorySourceModel.RepositoryNode node) {
        // A RuntimeException from the model is logged and "" is cached, so the version is not
        // asked again until the next rebuild.
        return versions.computeIfAbsent(node, n -> {
            try {
                return model.getVersion(n.getRepository());
            } catch (RuntimeException ex) {
                Logger.getLogger(RepositorySourceView.class.getName()).log(Level.WARNING, null, ex);
                return "";
            }
        });
    }

    private static String escape(String text) {
        // The text is rendered as HTML; "&" is replaced first so the entities added afterwards are
        // not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Icon createIcon(String spec) {
        // Returns null if the URL cannot be formed, and the renderer then shows repositories
        // without an icon.
        try {
            return new HiDpiIcon(new URL(spec));
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    private static DataFlavor createNodesFlavor() {
        try {
            // Uses the class loader of Selection so the flavor's representation class can be
            // resolved; failure becomes an IllegalStateException during class initialisation.
            return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + Selection.class.getName(),
                    "Repositories and folders", Selection.class.getClassLoader());
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Shows folders by name and repositories by name and version.
     */
    private class NodeRenderer extends DefaultTreeCellRenderer {

        /**
         * Built once per renderer rather than once per painted cell.
         */
        private final Icon repositoryIcon = createIcon("icon:t16/object_cube.png");

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            // The superclass sets colours, focus and the default icon; text and icon are then
            // replaced by node type.
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            Object node = ((DefaultMutableTreeNode) value).getUserObject();
            if (node instanceof RepositorySourceModel.FolderNode) {
                RepositoryFolder folder = ((RepositorySourceModel.FolderNode) node).getFolder();
                // The top folder has no folder object before the first load, so it shows empty
                // text.
                setText(folder == null ? "" : folder.getName());
                setIcon(expanded ? getOpenIcon() : getClosedIcon());
            } else if (node instanceof RepositorySourceModel.RepositoryNode) {
                RepositorySourceModel.RepositoryNode repository = (RepositorySourceModel.RepositoryNode) node;
                MTRepositoryConnection connection = repository.getRepository();
                // Name, two non-breaking spaces, then the version in gray.
                setText("<html>" + escape(connection.getName()) + "&nbsp;&nbsp;<font color=gray>"
                        + escape(versionOf(repository)) + "</font></html>");
                setIcon(repositoryIcon);
            }
            return this;
        }
    }

    /**
     * Opens a repository on double click and shows the context menu.
     */
    private class TreeMouseHandler extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            // The popup trigger is checked on both press and release because platforms differ in
            // which event carries it.
            if (e.isPopupTrigger()) {
                showPopup(e);
            } else if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2
                    && tree.getRowForLocation(e.getX(), e.getY()) >= 0 && selection.isSingleRepository()) {
                perform(RepositoryActions.ActionID.OPEN_REPOSITORY);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                showPopup(e);
            }
        }

        private void showPopup(MouseEvent e) {
            int row = tree.getRowForLocation(e.getX(), e.getY());
            // A click outside rows clears the selection; a click on an unselected row selects only
            // it, while a click on a selected row keeps a multiple selection.
            if (row < 0) {
                tree.clearSelection();
            } else if (!tree.isRowSelected(row)) {
                tree.setSelectionRow(row);
            }
            JPopupMenu menu = getPopupMenu(selection);
            // The subclass may return null or an empty menu, and then nothing is shown.
            if (menu != null && menu.getComponentCount() > 0) {
                menu.show(tree, e.getX(), e.getY());
            }
        }
    }

    /**
     * Moves repositories and folders into another folder by drag and drop,
     * while the folders are shown.
     */
    private class MoveHandler extends TransferHandler {

        @Override
        public int getSourceActions(JComponent c) {
            return MOVE;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            // Dragging needs shown folders and a non-empty selection, and the top folder can never
            // be dragged.
            if (!model.isShowFolders() || selection.isEmpty()) {
                return null;
            }
            for (RepositorySourceModel.FolderNode folder : selection.getFolders()) {
                if (folder.getParent() == null) {
                    return null;
                }
            }
            // Captures the selection at drag start; the Transferable always returns this object.
            final Selection dragged = selection;
            return new Transferable() {
                @Override
                public DataFlavor[] getTransferDataFlavors() {
                    return new DataFlavor[]{NODES_FLAVOR};
                }

                @Override
                public boolean isDataFlavorSupported(DataFlavor flavor) {
                    return NODES_FLAVOR.equals(flavor);
                }

                @Override
                public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                    if (!isDataFlavorSupported(flavor)) {
                        throw new UnsupportedFlavorException(flavor);
                    }
                    return dragged;
                }
            };
        }

        @Override
        public boolean canImport(TransferSupport support) {
            // Drops are accepted only from this flavor and only while folders are shown.
            if (!support.isDrop() || !support.isDataFlavorSupported(NODES_FLAVOR) || !model.isShowFolders()) {
                return false;
            }
            RepositorySourceModel.FolderNode target = dropTarget(support);
            if (target == null) {
                return false;
            }
            // a folder can not be moved into itself
            for (RepositorySourceModel.FolderNode folder = target; folder != null; folder = folder.getParent()) {
                // Walks from the target up to the top; dropping folder "A" onto "A/B" meets "A"
                // and is refused.
                if (selection.getFolders().contains(folder)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean importData(TransferSupport support) {
            // Checked again because importData can be reached without a preceding canImport.
            if (!canImport(support)) {
                return false;
            }
            final RepositorySourceModel.FolderNode target = dropTarget(support);
            final Selection dragged;
            try {
                dragged = (Selection) support.getTransferable().getTransferData(NODES_FLAVOR);
            } catch (UnsupportedFlavorException | IOException ex) {
                return false;
            }
            final List<RepositorySourceModel.RepositoryNode> repositories = new ArrayList<>();
            // Nodes already in the target folder are left out, and a drop that leaves nothing to
            // move is refused.
            for (RepositorySourceModel.RepositoryNode node : dragged.getRepositories()) {
                if (node.getParent() != target) {
                    repositories.add(node);
                }
            }
            final List<RepositorySourceModel.FolderNode> folders = new ArrayList<>();
            for (RepositorySourceModel.FolderNode node : dragged.getFolders()) {
                if (node.getParent() != target) {
                    folders.add(node);
                }
            }
            if (repositories.isEmpty() && folders.isEmpty()) {
                return false;
            }
            // The moves run off the event dispatch thread, repositories first and then folders.
            new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    if (!repositories.isEmpty()) {
                        model.moveRepositoriesImpl(repositories, target);
                    }
                    if (!folders.isEmpty()) {
                        model.moveFoldersImpl(folders, target);
                    }
                    return null;
                }

                @Override
                protected void done() {
                    // Errors are shown, and the reload in finally runs after success or failure,
                    // so the tree reflects what the source holds.
                    try {
                        get();
                    } catch (Exception ex) {
                        ExceptionHandler.show(ex);
                    } finally {
                        model.reload();
                    }
                }
            }.execute();
            // Returns as soon as the move has started, before the worker finishes.
            return true;
        }

        private RepositorySourceModel.FolderNode dropTarget(TransferSupport support) {
            TreePath path = ((JTree.DropLocation) support.getDropLocation()).getPath();
            // A null path means the drop is not over a row.
            if (path == null) {
                return null;
            }
            Object node = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
            // Dropping onto a repository targets the folder holding it.
            if (node instanceof RepositorySourceModel.RepositoryNode) {
                return ((RepositorySourceModel.RepositoryNode) node).getParent();
            }
            return node instanceof RepositorySourceModel.FolderNode ? (RepositorySourceModel.FolderNode) node : null;
        }
    }
}
