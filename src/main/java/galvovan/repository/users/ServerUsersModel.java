/*
 * Backs a Swing tree of the server's users and its repositories, each with its own users, groups
 * and roles, and runs user, group and role edits against the MTStore. The root is built in the
 * constructor. Each node's children come from a Loader that runs in the background the first time
 * the tree asks that node for a count or its children; the results are then appended and announced
 * to the TreeModelListeners. The create, save, add and remove methods make their server calls in a
 * SwingWorker's doInBackground, and only afterwards, in done on the event thread, patch the nodes
 * already loaded and fire insert, change or remove events. Maps from repository, group and role to
 * their nodes are filled as those nodes are built, so edits can reach them without walking the
 * tree. The shared showDisabledUsers flag decides whether disabled users appear, both when a node
 * loads and when filterUsers re-syncs loaded nodes.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRole;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;

/**
 * Presents the users, groups and roles of the server and repositories. Provides
 * a tree, the {@link TreeModel} part, and a number of actions on the server.
 *
 * @see ServerUserStore
 */
public class ServerUsersModel implements TreeModel {

    /**
     * A node of the users tree. Its children are loaded lazily.
     */
    public static interface Node<T> {

        /**
         * True from the moment a background load is submitted until its results are applied;
         * getChildren and getChildCount check it so they do not start a second load.
         */
        public boolean isLoading();

        /**
         * True once the loader's children are in place, or from construction for a node built
         * without a loader.
         */
        public boolean isLoaded();

        /**
         * Null only for the root, which is the one node built without a parent.
         */
        public Node getParent();

        /**
         * @return the object presented by this node
         */
        public T getContent();

        /**
         * The repository, group or role the node sits under, copied down from the parent when the
         * node is built; null when the node is outside that scope.
         */
        public MTRepository getRepository();

        public MTGroup getGroup();

        public MTRole getRole();

        /**
         * Blocks the calling thread until this node's children are loaded, and returns at once if
         * they already are. The completion it waits for is delivered on the event dispatch thread,
         * so calling it there would never return.
         */
        public void waitUntilLoaded() throws InterruptedException;
    }

    /**
     * Contains constants needed for static nodes.
     */
    public static enum StaticNode {

        /**
         * Content of the root node.
         */
        SERVER,
        /**
         * Content of the node listing every server user.
         */
        SERVER_USERS,
        /**
         * Content of the node whose children are one node per repository.
         */
        SERVER_REPOSITORIES,
        /**
         * Contents of the three fixed children of each repository node.
         */
        REPOSITORY_USERS,
        REPOSITORY_GROUPS,
        REPOSITORY_ROLES
    }
    /**
     * Shared with every NodeImpl, so nodes fire tree events straight to the listeners registered
     * on this model.
     */
    private final EventListenerList listeners = new EventListenerList();
    private final MTStore store;
    /**
     * Built in the constructor but not loaded; its loader creates serverUsersNode and
     * repositoriesNode.
     */
    private final NodeImpl<StaticNode> root;
    private final ServerUserStore userStore;
    /**
     * Filled as repository-users, group and role nodes are built. The edit methods and filterUsers
     * use these maps to find nodes to patch, and only nodes that are loaded get changed.
     */
    private final Map<MTRepository, NodeImpl> repoUsersNodes;
    private final Map<MTGroup, NodeImpl> groupNodes;
    private final Map<MTRole, NodeImpl> roleNodes;
    /**
     * Null until the root's loader has run, which is why saveUsers and filterUsers check for null.
     */
    private NodeImpl serverUsersNode;
    private NodeImpl<MTRepository> repositoriesNode;
    /**
     * False by default, so disabled users stay hidden until setShowDisabledUsers(true).
     */
    private boolean showDisabledUsers;

    /**
     * Builds only the root node; nothing is read from the server until a tree asks the root for
     * its children.
     */
    public ServerUsersModel(MTStore store) {
        this.store = store;
        userStore = new ServerUserStore(store);
        repoUsersNodes = new HashMap<MTRepository, NodeImpl>();
        groupNodes = new HashMap<MTGroup, NodeImpl>();
        roleNodes = new HashMap<MTRole, NodeImpl>();
        root = buildRootNode();
    }

    public MTUser getCurrentUser() {
        return store.getCurrentUser();
    }

    /**
     * Returns a Future that completes once the repositories node has loaded, listing one
     * MTRepository per child. repositoriesNode is set by the root's loader, so the root must have
     * been loaded first.
     */
    public Future<List<MTRepository>> getRepositories() {
        // A single-thread executor runs the wait, so the caller's thread is not blocked.
        ExecutorService es = Executors.newSingleThreadExecutor();
        Future<List<MTRepository>> future = es.submit(new Callable<List<MTRepository>>() {

            public List<MTRepository> call() throws Exception {
                // Blocks the executor thread, not the caller, until the repository children are
                // present.
                repositoriesNode.waitUntilLoaded();
                List<MTRepository> allRepositories = new ArrayList<MTRepository>();
                for (NodeImpl repoNode : repositoriesNode.getChildren()) {
                    allRepositories.add((MTRepository) repoNode.getContent());
                }
                return allRepositories;
            }
        });
        // shutdown lets the already submitted task finish and then frees the thread; it does not
        // cancel the task.
        es.shutdown();
        return future;
    }

    public void setShowDisabledUsers(boolean showDisabledUsers) {
        // Re-filtering only happens on a real change; for example, calling this twice with true
        // runs filterUsers once.
        if (this.showDisabledUsers != showDisabledUsers) {
            this.showDisabledUsers = showDisabledUsers;
            filterUsers();
        }
    }

    public boolean isShowDisabledUsers() {
        return showDisabledUsers;
    }

    /**
     * Asks the server directly rather than the loaded tree, so it also finds users whose nodes are
     * hidden or not yet loaded.
     */
    public boolean hasUser(String userName) {
        return store.getServer().findUser(userName) != null;
    }

    /**
     * Creates and saves a server user in the background, then adds it to userStore and, if it is
     * visible, to the loaded server users node.
     */
    public void createUser(final String username, final String firstName, final String lastName,
            final char[] password, final boolean admin, final boolean createRepository,
            final boolean acceptDrafts, final boolean enabled) {
        new SwingWorker<MTUser, Void>() {

            @Override
            protected MTUser doInBackground() throws Exception {
                // The user is created under its name first; every other field is set on that
                // object and the whole user is written by the single save below.
                MTUser user = store.getServer().createUser(username);
                user.setFirstName(firstName);
                user.setLastName(lastName);
                user.setPassword(password);
                user.setAdmin(admin);
                user.setEnabled(enabled);
                // The createRepository and acceptDrafts options become the server privileges
                // MANAGE_REPOSITORIES and ACCEPT_DRAFTS.
                if (createRepository) {
                    user.addPrivilege(MTUserHeader.ServerPrivilege.MANAGE_REPOSITORIES);
                }
                if (acceptDrafts) {
                    user.addPrivilege(MTUserHeader.ServerPrivilege.ACCEPT_DRAFTS);
                }
                user.save();
                return user;
            }

            @Override
            protected void done() {
                try {
                    // get rethrows any exception from doInBackground as an ExecutionException; it
                    // is then rethrown unchecked on the event thread.
                    MTUser user = get();
                    // Registering the user in userStore means server-users loading and
                    // filterUsers, which read from userStore, can include it.
                    userStore.add(user);
                    // Inserts only into a loaded server users node, and only if the user is
                    // enabled or disabled users are shown. An unloaded node does not need
                    // patching, because it gets its users from userStore when it loads.
                    if (serverUsersNode.isLoaded() && (user.isEnabled() || showDisabledUsers)) {
                        // Places the node by case-insensitive user name; for example, "bob" goes
                        // between "alice" and "Carl", at index 1.
                        serverUsersNode.insertSorted(buildUserNode(serverUsersNode, user), new Comparator<MTUser>() {

                            public int compare(MTUser o1, MTUser o2) {
                                return o1.getUserName().compareToIgnoreCase(o2.getUserName());
                            }
                        });
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Saves each user on the server, then refreshes every loaded node showing one of them and
     * re-applies the disabled-user filter.
     */
    public void saveUsers(final Collection<MTUser> users) {
        new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                for (MTUser user : users) {
                    user.save();
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    // A null node means the root has never loaded, so there is no user node to
                    // refresh.
                    if (serverUsersNode == null) return;
                    // Collects the nodes for these users under server users and under every known
                    // repository-users, group and role node. A Set means each node fires once.
                    Set<NodeImpl<MTUser>> changeSet = findUserNodes(serverUsersNode, users);
                    for (NodeImpl node : repoUsersNodes.values()) {
                        changeSet.addAll(findUserNodes(node, users));
                    }
                    for (NodeImpl node : groupNodes.values()) {
                        changeSet.addAll(findUserNodes(node, users));
                    }
                    for (NodeImpl node : roleNodes.values()) {
                        changeSet.addAll(findUserNodes(node, users));
                    }
                    for (NodeImpl<MTUser> node : changeSet) {
                        // A change event makes trees re-render the node, so an edited name or
                        // state shows up.
                        node.fireChanged();
                    }
                    // Runs after the change events so that users just disabled are removed while
                    // hidden, or kept while shown.
                    filterUsers();
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Deletes each user from the server, then removes every loaded node showing one of them.
     */
    public void removeUsers(final Collection<MTUser> users) {
        new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                for (MTUser user : users) {
                    // An exception stops the loop, leaving later users untouched, and done
                    // rethrows it before touching the tree.
                    user.remove();
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    // Collects nodes the same way saveUsers does: server users plus every known
                    // repository-users, group and role node.
                    Set<NodeImpl<MTUser>> changeSet = findUserNodes(serverUsersNode, users);
                    for (NodeImpl node : repoUsersNodes.values()) {
                        changeSet.addAll(findUserNodes(node, users));
                    }
                    for (NodeImpl node : groupNodes.values()) {
                        changeSet.addAll(findUserNodes(node, users));
                    }
                    for (NodeImpl node : roleNodes.values()) {
                        changeSet.addAll(findUserNodes(node, users));
                    }
                    for (NodeImpl<MTUser> node : changeSet) {
                        // The nodes come only from loaded parents, which is why this uses
                        // removeFromParent rather than remove, with its loaded-parent check.
                        node.removeFromParent();
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Returns the direct children of parent whose user is in users. An unloaded parent yields an
     * empty set, since it has no nodes yet to update.
     */
    private Set<NodeImpl<MTUser>> findUserNodes(NodeImpl parent, Collection<MTUser> users) {
        Set<NodeImpl<MTUser>> result = new HashSet<NodeImpl<MTUser>>();
        if (parent.isLoaded()) {
            for (Object childObject : parent.children) {
                NodeImpl child = (NodeImpl) childObject;
                // The parents passed here have user nodes as children, so each child's content is
                // an MTUser.
                if (users.contains((MTUser) child.getContent())) {
                    result.add(child);
                }
            }
        }
        return result;
    }

    /**
     * Re-syncs every loaded user list (server, repository, group and role) against the user list
     * that userStore gives for that node's scope.
     */
    private void filterUsers() {
        if (serverUsersNode != null && serverUsersNode.isLoaded()) {
            filterUsers(serverUsersNode, userStore.getUsers());
        }
        for (NodeImpl node : repoUsersNodes.values()) {
            if (node.isLoaded()) {
                filterUsers(node, userStore.getUsers(node.getRepository()));
            }
        }
        for (NodeImpl node : groupNodes.values()) {
            if (node.isLoaded()) {
                filterUsers(node, userStore.getUsers(node.getGroup()));
            }
        }
        for (NodeImpl node : roleNodes.values()) {
            if (node.isLoaded()) {
                filterUsers(node, userStore.getUsers(node.getRole()));
            }
        }
    }

    /**
     * When disabled users are shown, any user of the list missing from the node is inserted. When
     * they are hidden, nodes of disabled users are removed. For example, after switching to
     * showing, a list [a enabled, b disabled] on a node holding only a inserts b.
     */
    private void filterUsers(NodeImpl parent, List<MTUser> users) {
        if (parent.isLoaded()) {
            for (MTUser user : users) {
                NodeImpl existing = parent.getChild(user);
                // Enabled users missing from the node are not added while disabled users are
                // hidden; only the flag change to showing adds nodes.
                if (showDisabledUsers && existing == null) {
                    insertUser(parent, user);
                } else if (!showDisabledUsers && existing != null && !user.isEnabled()) {
                    existing.remove();
                }
            }
        }
    }

    /**
     * Builds a leaf user node with the parent's repository and group context and inserts it by
     * case-insensitive user name, firing an insert event.
     */
    private void insertUser(NodeImpl parent, MTUser user) {
        NodeImpl node = new NodeImpl<MTUser>(this, listeners, parent, user);
        node.setRepository(parent.getRepository());
        node.setGroup(parent.getGroup());
        parent.insertSorted(node, new Comparator<MTUser>() {

            public int compare(MTUser o1, MTUser o2) {
                return o1.getUserName().compareToIgnoreCase(o2.getUserName());
            }
        });
    }

    /**
     * Adds users to a repository with five repository privileges each, then shows any new ones in
     * the repository's users node if it is loaded.
     */
    public void addUsers(final MTRepository repository, final Collection<MTUser> users) {
        // Since toAdd starts as a copy of users, the work below runs whenever users is non-empty.
        final Set<MTUser> toAdd = new HashSet<MTUser>(users);
        // Null when the repositories node, that repository's node or its children are not loaded.
        final NodeImpl parent = findRepositoryUsersNode(repository);
        for (MTUser user : users) {
            if (parent == null || parent.getChild(user) == null) {
                toAdd.add(user);
            }
        }
        if (!toAdd.isEmpty()) {
            new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    // Every given user is added and granted MANAGE_LISTS, MANAGE_LAYERS,
                    // EXPORT_DATA, PUBLISH and MANAGE_FIELDS. The repository is saved once, after
                    // the loop.
                    for (MTUser user : users) {
                        repository.addUser(user);
                        user.addPrivilege(repository, MTUserHeader.RepositoryPrivilege.MANAGE_LISTS);
                        user.addPrivilege(repository, MTUserHeader.RepositoryPrivilege.MANAGE_LAYERS);
                        user.addPrivilege(repository, MTUserHeader.RepositoryPrivilege.EXPORT_DATA);
                        user.addPrivilege(repository, MTUserHeader.RepositoryPrivilege.PUBLISH);
                        user.addPrivilege(repository, MTUserHeader.RepositoryPrivilege.MANAGE_FIELDS);
                    }
                    repository.save();
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                        // Inserts only users the loaded node does not already show, so running
                        // this again for the same users adds no duplicate nodes.
                        if (parent != null && parent.isLoaded()) {
                            for (MTUser user : users) {
                                if (parent.getChild(user) == null) {
                                    insertUser(parent, user);
                                }
                            }
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        }
    }

    /**
     * Removes users from a repository, then drops their nodes from that repository's users node
     * and from its loaded group and role nodes.
     */
    public void removeUsers(final MTRepository repository, final Collection<MTUser> users) {
        new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                for (MTUser user : users) {
                    repository.removeUser(user);
                }
                repository.save();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    // The repository users node may be null (an unloaded repository), and a
                    // HashSet holds that null; the check below skips it.
                    Set<NodeImpl> parents = new HashSet<NodeImpl>();
                    parents.add(findRepositoryUsersNode(repository));
                    // Group and role nodes are matched by the repository copied into them when
                    // they were built.
                    for (NodeImpl node : groupNodes.values()) {
                        if (repository.equals(node.getRepository())) {
                            parents.add(node);
                        }
                    }
                    for (NodeImpl node : roleNodes.values()) {
                        if (repository.equals(node.getRepository())) {
                            parents.add(node);
                        }
                    }
                    for (NodeImpl parent : parents) {
                        if (parent != null && parent.isLoaded()) {
                            for (MTUser user : users) {
                                NodeImpl node = parent.getChild(user);
                                if (node != null) {
                                    node.remove();
                                }
                            }
                        }
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Null when the root has not loaded, or when the repositories node has not loaded or has no
     * node for this repository.
     */
    private NodeImpl findRepositoryNode(MTRepository repository) {
        return repositoriesNode == null ? null : repositoriesNode.getChild(repository);
    }

    private NodeImpl findRepositoryUsersNode(MTRepository repository) {
        NodeImpl repoNode = findRepositoryNode(repository);
        // The three lookups below differ only in which fixed child of the repository node they
        // return.
        return repoNode == null ? null : repoNode.getChild(StaticNode.REPOSITORY_USERS);
    }

    private NodeImpl findRepositoryGroupsNode(MTRepository repository) {
        NodeImpl repoNode = findRepositoryNode(repository);
        return repoNode == null ? null : repoNode.getChild(StaticNode.REPOSITORY_GROUPS);
    }

    private NodeImpl findRepositoryRolesNode(MTRepository repository) {
        NodeImpl repoNode = findRepositoryNode(repository);
        return repoNode == null ? null : repoNode.getChild(StaticNode.REPOSITORY_ROLES);
    }

    /**
     * Creates a group with a random UUID string as its identifier and the given title as the name
     * shown, then inserts it if the groups node is loaded.
     */
    public void createGroup(final MTRepository repository, final String title) {
        new SwingWorker<MTGroup, Void>() {

            @Override
            protected MTGroup doInBackground() throws Exception {
                MTGroup group = repository.createGroup(UUID.randomUUID().toString());
                group.setTitle(title);
                group.save();
                return group;
            }

            @Override
            protected void done() {
                try {
                    MTGroup group = get();
                    // The group node is built only if the groups node is loaded; building it also
                    // registers it in groupNodes.
                    NodeImpl groupsNode = findRepositoryGroupsNode(repository);
                    if (groupsNode != null && groupsNode.isLoaded()) {
                        // Sorted by title, ignoring case, the same order used for roles.
                        groupsNode.insertSorted(buildGroupNode(groupsNode, group), new Comparator<MTGroup>() {

                            public int compare(MTGroup o1, MTGroup o2) {
                                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                            }
                        });
                    }
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Removes each group separately, so one failure does not stop the rest; afterwards only the
     * groups that really went are taken out of the tree.
     */
    public void removeGroups(final MTRepository repository, final Collection<MTGroup> groups) {
        new SwingWorker<Collection<MTGroup>, Void>() {

            @Override
            protected Collection<MTGroup> doInBackground() throws Exception {
                Collection<MTGroup> removed = new HashSet<MTGroup>();
                for (MTGroup group : groups) {
                    try {
                        group.remove();
                        removed.add(group);
                    } catch(Exception ex) {
                        // The failure is logged at WARNING and the group is left out of the
                        // removed set.
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                    }
                }
                return removed;
            }

            @Override
            protected void done() {
                try {
                    // Holds only the groups whose remove call returned normally.
                    Collection<MTGroup> removed = get();
                    NodeImpl parent = findRepositoryGroupsNode(repository);
                    if (parent != null && parent.isLoaded()) {
                        for (MTGroup group : removed) {
                            NodeImpl node = parent.getChild(group);
                            if (node != null) {
                                node.remove();
                            }
                        }
                    }
                    // Any failure shows one localized message after the tree update; for example,
                    // with 3 groups requested and 2 removed, the dialog appears once.
                    if (removed.size() != groups.size()) {
                        JOptionPane.showMessageDialog(null,
                                Babel.getInstance().getLanguageBundle().getString(
                                        "ServerUsersModel.removeGroupError"));
                    }
                } catch(Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Adds users to a group on the server, records them in userStore, then shows them in the
     * group's node if it is loaded.
     */
    public void addUsers(final MTGroup group, final Collection<MTUser> users) {
        final Set<MTUser> toAdd = new HashSet<MTUser>(users);
        // Null if no node for this group has been built yet, because its repository's groups node
        // has not loaded.
        final NodeImpl parent = groupNodes.get(group);
        for (MTUser user : users) {
            if (parent == null || parent.getChild(user) == null) {
                toAdd.add(user);
            }
        }
        if (!toAdd.isEmpty()) {
            new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    for (MTUser user : users) {
                        group.addUser(user);
                    }
                    // One save for the whole batch, after every addUser call.
                    group.save();
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                        // userStore is updated before the tree, so a later load or filterUsers of
                        // this group sees the new members.
                        userStore.addUsers(group, users);
                        if (parent != null && parent.isLoaded()) {
                            for (MTUser user : users) {
                                if (parent.getChild(user) == null) {
                                    insertUser(parent, user);
                                }
                            }
                        }
                    } catch(Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        }
    }

    /**
     * Mirrors addUsers for a group: the server update, then userStore, then removal of the users'
     * nodes from the loaded group node.
     */
    public void removeUsers(final MTGroup group, final Collection<MTUser> users) {
        new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                for (MTUser user : users) {
                    group.removeUser(user);
                }
                group.save();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    userStore.removeUsers(group, users);
                    NodeImpl parent = groupNodes.get(group);
                    if (parent != null && parent.isLoaded()) {
                        for (MTUser user : users) {
                            NodeImpl node = parent.getChild(user);
                            if (node != null) {
                                node.remove();
                            }
                        }
                    }
                } catch(Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Saves each group, then fires a change event on every built node for them so trees re-render
     * their titles.
     */
    public void saveGroups(final Collection<MTGroup> groups) {
        new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                for (MTGroup group : groups) {
                    group.save();
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    for (MTGroup group : groups) {
                        NodeImpl node = groupNodes.get(group);
                        if (node != null) {
                            node.fireChanged();
                        }
                    }
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Creates a role with a random UUID string as its identifier and the given title and
     * privileges, written by one save.
     */
    public void createRole(final MTRepository repository, final String title,
            final List<MTUserHeader.RepositoryPrivilege> privileges) {
        new SwingWorker<MTRole, Void>() {

            @Override
            protected MTRole doInBackground() throws Exception {
                MTRole role = repository.createRole(UUID.randomUUID().toString());
                role.setTitle(title);
                for (MTUserHeader.RepositoryPrivilege priv : privileges) {
                    role.addPrivilege(priv);
                }
                role.save();
                return role;
            }

            @Override
            protected void done() {
                try {
                    MTRole role = get();
                    // The roles loader and hasPrivilegeFromRole both read roles from userStore, so
                    // the new role is registered there before the tree is patched.
                    userStore.addRole(repository, role);
                    NodeImpl rolesNode = findRepositoryRolesNode(repository);
                    if (rolesNode != null && rolesNode.isLoaded()) {
                        // Sorted by title, ignoring case.
                        rolesNode.insertSorted(buildRoleNode(rolesNode, role), new Comparator<MTRole>() {

                            public int compare(MTRole o1, MTRole o2) {
                                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                            }
                        });
                    }
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Deletes each role on the server. An exception stops the loop and done rethrows it; otherwise
     * nodes for the given roles are taken out of the repository's loaded roles node.
     */
    public void removeRoles(final MTRepository repository, final Collection<MTRole> roles) {
        new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                for (MTRole role : roles) {
                    role.remove();
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    NodeImpl parent = findRepositoryRolesNode(repository);
                    if (parent != null && parent.isLoaded()) {
                        for (MTRole role : roles) {
                            NodeImpl node = parent.getChild(role);
                            if (node != null) {
                                node.remove();
                            }
                        }
                    }
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Same flow as addUsers for a group: one role save, then userStore, then nodes for users not
     * yet shown.
     */
    public void addUsers(final MTRole role, final Collection<MTUser> users) {
        final Set<MTUser> toAdd = new HashSet<MTUser>(users);
        final NodeImpl parent = roleNodes.get(role);
        for (MTUser user : users) {
            if (parent == null || parent.getChild(user) == null) {
                toAdd.add(user);
            }
        }
        if (!toAdd.isEmpty()) {
            new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    for (MTUser user : users) {
                        role.addUser(user);
                    }
                    role.save();
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                        userStore.addUsers(role, users);
                        if (parent != null && parent.isLoaded()) {
                            for (MTUser user : users) {
                                if (parent.getChild(user) == null) {
                                    insertUser(parent, user);
                                }
                            }
                        }
                    } catch(Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        }
    }

    /**
     * Same flow as removeUsers for a group, against the role and its node in roleNodes.
     */
    public void removeUsers(final MTRole role, final Collection<MTUser> users) {
        new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                for (MTUser user : users) {
                    role.removeUser(user);
                }
                role.save();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    userStore.removeUsers(role, users);
                    NodeImpl parent = roleNodes.get(role);
                    if (parent != null && parent.isLoaded()) {
                        for (MTUser user : users) {
                            NodeImpl node = parent.getChild(user);
                            if (node != null) {
                                node.remove();
                            }
                        }
                    }
                } catch(Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Saves each role, then fires change events for their built nodes.
     */
    public void saveRoles(final Collection<MTRole> roles) {
        new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                for (MTRole role : roles) {
                    role.save();
                }
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    for (MTRole role : roles) {
                        NodeImpl node = roleNodes.get(role);
                        if (node != null) {
                            node.fireChanged();
                        }
                    }
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    /**
     * Returns true only if some role of the repository, as listed by userStore, grants priv and
     * has the user among its members. For example, a role with PUBLISH that contains user u gives
     * true for u and PUBLISH. Privileges granted to the user directly are not checked here.
     */
    public boolean hasPrivilegeFromRole(MTRepository repository, MTUser user, MTUserHeader.RepositoryPrivilege priv) {
        for(MTRole role : userStore.getRoles(repository)) {
            // hasPrivileges takes an array, so the single privilege is wrapped in a one-element
            // array.
            if(role.hasPrivileges(new MTUserHeader.RepositoryPrivilege[]{priv})
                    && userStore.getUsers(role).contains(user)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The root's loader runs on a background thread, so serverUsersNode and repositoriesNode are
     * assigned there rather than on the event thread.
     */
    private NodeImpl<ServerUsersModel.StaticNode> buildRootNode() {
        return new NodeImpl<StaticNode>(this, listeners, null, StaticNode.SERVER,
                new NodeImpl.Loader() {

                    public List<NodeImpl> load(NodeImpl parent) {
                        serverUsersNode = buildServerUsersNode(parent);
                        repositoriesNode = buildRepositoriesNode(parent);
                        // Starts loading the repositories at once, without waiting for the tree to
                        // expand them, so getRepositories' wait can complete.
                        repositoriesNode.load();
                        return Arrays.asList(new NodeImpl[]{serverUsersNode, repositoriesNode});
                    }
                });
    }

    /**
     * Lists userStore.getUsers() in the order given, keeping disabled users only when they are
     * shown.
     */
    private NodeImpl buildServerUsersNode(NodeImpl parent) {
        return new NodeImpl<StaticNode>(this, listeners, parent, StaticNode.SERVER_USERS,
                new NodeImpl.Loader() {

                    public List<NodeImpl> load(NodeImpl parent) {
                        List<NodeImpl> userNodes = new ArrayList<NodeImpl>();
                        for (MTUser user : userStore.getUsers()) {
                            if (user.isEnabled() || showDisabledUsers) {
                                userNodes.add(buildUserNode(parent, user));
                            }
                        }
                        return userNodes;
                    }
                });
    }

    /**
     * Has no loader, so it counts as loaded and is a leaf from the start. It takes the parent's
     * repository and group context; callers set any role themselves.
     */
    private NodeImpl buildUserNode(NodeImpl parent, MTUser user) {
        NodeImpl node = new NodeImpl<MTUser>(this, listeners, parent, user);
        node.setRepository(parent.getRepository());
        node.setGroup(parent.getGroup());
        return node;
    }

    /**
     * One child per repository that userStore returns, in that order.
     */
    private NodeImpl buildRepositoriesNode(NodeImpl parent) {
        return new NodeImpl<StaticNode>(this, listeners, parent, StaticNode.SERVER_REPOSITORIES,
                new NodeImpl.Loader() {

                    public List<NodeImpl> load(NodeImpl parent) {
                        List<NodeImpl> repoNodes = new ArrayList<NodeImpl>();
                        for (MTRepository repo : userStore.getRepositories()) {
                            repoNodes.add(buildRepositoryNode(parent, repo));
                        }
                        return repoNodes;
                    }
                });
    }

    /**
     * Every repository node has exactly three fixed children: users, groups and roles, in that
     * order.
     */
    private NodeImpl buildRepositoryNode(NodeImpl parent, final MTRepository repo) {
        NodeImpl node = new NodeImpl<MTRepository>(this, listeners, parent, repo,
                new NodeImpl.Loader() {

                    public List<NodeImpl> load(NodeImpl parent) {
                        return Arrays.asList(new NodeImpl[]{buildRepositoryUsersNode(parent, repo),
                                buildRepositoryGroupsNode(parent, repo),
                                buildRepositoryRolesNode(parent, repo)});
                    }
                });
        // Tagging the repository node lets its children and their descendants copy the repository
        // from their parent.
        node.setRepository(repo);
        return node;
    }

    /**
     * Registered in repoUsersNodes when it is built, which is when its repository node loads, not
     * when it loads itself.
     */
    private NodeImpl buildRepositoryUsersNode(NodeImpl parent, final MTRepository repo) {
        NodeImpl node = new NodeImpl<StaticNode>(this, listeners, parent,
                StaticNode.REPOSITORY_USERS,
                new NodeImpl.Loader() {

                    public List<NodeImpl> load(NodeImpl parent) {
                        List<NodeImpl> userNodes = new ArrayList<NodeImpl>();
                        for (MTUser user : userStore.getUsers(repo)) {
                            if (user.isEnabled() || showDisabledUsers) {
                                NodeImpl userNode = buildUserNode(parent, user);
                                // Sets the repository explicitly, though buildUserNode has already
                                // copied the same value from this parent.
                                userNode.setRepository(repo);
                                userNodes.add(userNode);
                            }
                        }
                        return userNodes;
                    }
                });
        node.setRepository(repo);
        repoUsersNodes.put(repo, node);
        return node;
    }

    /**
     * The local list named groupNodes shadows the field; the field is filled inside
     * buildGroupNode.
     */
    private NodeImpl buildRepositoryGroupsNode(NodeImpl parent, final MTRepository repo) {
        NodeImpl node = new NodeImpl<StaticNode>(this, listeners, parent,
                StaticNode.REPOSITORY_GROUPS,
                new NodeImpl.Loader() {

                    public List<NodeImpl> load(NodeImpl parent) {
                        List<NodeImpl> groupNodes = new ArrayList<NodeImpl>();
                        for (MTGroup group : userStore.getGroups(repo)) {
                            // The repository's default group is left out of the tree.
                            if (!group.isRepositoryDefault()) {
                                NodeImpl groupNode = buildGroupNode(parent, group);
                                groupNode.setRepository(repo);
                                groupNodes.add(groupNode);
                            }
                        }
                        return groupNodes;
                    }
                });
        node.setRepository(repo);
        return node;
    }

    /**
     * Lists every role that userStore gives for the repository, with no filtering.
     */
    private NodeImpl buildRepositoryRolesNode(NodeImpl parent, final MTRepository repo) {
        NodeImpl node = new NodeImpl<StaticNode>(this, listeners, parent,
                StaticNode.REPOSITORY_ROLES,
                new NodeImpl.Loader() {

                    public List<NodeImpl> load(NodeImpl parent) {
                        List<NodeImpl> groupNodes = new ArrayList<NodeImpl>();
                        for (MTRole role : userStore.getRoles(repo)) {
                            NodeImpl roleNode = buildRoleNode(parent, role);
                            roleNode.setRepository(repo);
                            groupNodes.add(roleNode);
                        }
                        return groupNodes;
                    }
                });
        node.setRepository(repo);
        return node;
    }

    /**
     * A group node lists the group's members from userStore, with disabled users only when shown,
     * and is registered in groupNodes as soon as it is built.
     */
    private NodeImpl buildGroupNode(NodeImpl parent, final MTGroup group) {
        NodeImpl node = new NodeImpl<MTGroup>(this, listeners, parent, group,
                new NodeImpl.Loader() {

                    public List<NodeImpl> load(NodeImpl parent) {
                        List<NodeImpl> userNodes = new ArrayList<NodeImpl>();
                        for (MTUser user : userStore.getUsers(group)) {
                            if (user.isEnabled() || showDisabledUsers) {
                                NodeImpl userNode = buildUserNode(parent, user);
                                userNode.setRepository(parent.getRepository());
                                userNode.setGroup(group);
                                userNodes.add(userNode);
                            }
                        }
                        return userNodes;
                    }
                });
        // Takes its repository from the groups node it is built under, which carries the
        // repository set in buildRepositoryGroupsNode.
        node.setRepository(parent.getRepository());
        node.setGroup(group);
        groupNodes.put(group, node);
        return node;
    }

    /**
     * Same pattern as a group node, for role members, registered in roleNodes as soon as it is
     * built.
     */
    private NodeImpl buildRoleNode(NodeImpl parent, final MTRole role) {
        NodeImpl node = new NodeImpl<MTRole>(this, listeners, parent, role,
                new NodeImpl.Loader() {

                    public List<NodeImpl> load(NodeImpl parent) {
                        List<NodeImpl> userNodes = new ArrayList<NodeImpl>();
                        for (MTUser user : userStore.getUsers(role)) {
                            if (user.isEnabled() || showDisabledUsers) {
                                NodeImpl userNode = buildUserNode(parent, user);
                                userNode.setRepository(parent.getRepository());
                                userNode.setRole(role);
                                userNodes.add(userNode);
                            }
                        }
                        return userNodes;
                    }
                });
        node.setRepository(parent.getRepository());
        node.setRole(role);
        roleNodes.put(role, node);
        return node;
    }

    /**
     * Implementation of {@link Node} and containing all the logic needed for it.
     *
     * @param <T>
     *            the type of object to present
     */
    private static final class NodeImpl<T> implements Node<T> {

        /**
         * A per-node thread pool that runs this node's load. Submitting a SwingWorker to it runs
         * doInBackground on a pool thread, while done still runs on the event thread.
         */
        private final ExecutorService exec = Executors.newCachedThreadPool();
        private final ServerUsersModel model;
        private final EventListenerList listeners;
        private final T content;
        /**
         * Null for fixed leaf content such as user nodes; such nodes never load.
         */
        private final Loader loader;
        private final NodeImpl parent;
        /**
         * Besides holding the children, this list is the lock guarding loaded and loading, and the
         * monitor used by waitUntilLoaded and loadCompleted.
         */
        private final List<NodeImpl> children = new ArrayList<NodeImpl>();
        private boolean loaded = false;
        private boolean loading = false;
        private MTRepository repository;
        private MTGroup group;
        private MTRole role;

        /**
         * A node with no loader, loaded from the start.
         */
        public NodeImpl(ServerUsersModel model, EventListenerList listeners,
                NodeImpl parent, T content) {
            this(model, listeners, parent, content, null);
        }

        public NodeImpl(ServerUsersModel model, EventListenerList listeners,
                NodeImpl parent, T content, Loader loader) {
            this.model = model;
            this.listeners = listeners;
            this.parent = parent;
            this.content = content;
            this.loader = loader;
            // Without a loader there is nothing to fetch, so the node counts as loaded at once.
            if (loader == null) {
                loaded = true;
            }
        }

        public MTRepository getRepository() {
            return repository;
        }

        public void setRepository(MTRepository repository) {
            this.repository = repository;
        }

        public MTGroup getGroup() {
            return group;
        }

        public void setGroup(MTGroup group) {
            this.group = group;
        }

        public MTRole getRole() {
            return role;
        }

        public void setRole(MTRole role) {
            this.role = role;
        }

        public Node getParent() {
            return parent;
        }

        /**
         * A node with a loader is not a leaf until it has loaded, so trees show it as expandable.
         * For example, an unloaded group node with no members looks expandable, and becomes a leaf
         * once the load finds nothing.
         */
        public boolean isLeaf() {
            if (loader == null) {
                return children.isEmpty();
            } else {
                return isLoaded() ? children.isEmpty() : false;
            }
        }

        /**
         * The first call starts the background load and returns at once with the still empty list;
         * listeners are told of the real children later by loadCompleted. The unmodifiable wrapper
         * is a view, so it reflects later changes.
         */
        public List<NodeImpl> getChildren() {
            synchronized (children) {
                if (!isLoaded() && !isLoading()) {
                    load();
                }
                return Collections.unmodifiableList(children);
            }
        }

        /**
         * Returns 0 while the node is loading; tree listeners learn the real count from
         * loadCompleted's insert event.
         */
        public int getChildCount() {
            synchronized (children) {
                if (!isLoaded() && !isLoading()) {
                    load();
                }
                return children.size();
            }
        }

        /**
         * Get a child of this node.
         *
         * @param content
         *            the search content
         * @return the child node which content equals to the given content
         */
        public NodeImpl getChild(Object content) {
            // An unloaded node always answers null. Otherwise it scans linearly and returns the
            // first child whose content equals the given object.
            if (loaded) {
                for (NodeImpl child : children) {
                    // content is the receiver of equals, so a null argument throws
                    // NullPointerException when there are children.
                    if (content.equals(child.getContent())) {
                        return child;
                    }
                }
            }
            return null;
        }

        public T getContent() {
            return content;
        }

        public boolean isLoaded() {
            synchronized (children) {
                return loaded;
            }
        }

        public boolean isLoading() {
            synchronized (children) {
                return loading;
            }
        }

        /**
         * wait releases the children lock while blocked, so loadCompleted can take it and call
         * notifyAll.
         */
        public void waitUntilLoaded() throws InterruptedException {
            synchronized (children) {
                if (isLoaded()) {
                    return;
                } else {
                    children.wait();
                }
            }
        }

        /**
         * Announces that this node itself changed. For the root the event has a null path; for any
         * other node it carries the parent's path and this node's index.
         */
        public void fireChanged() {
            if (parent == null) {
                TreeModelEvent evt = new TreeModelEvent(model, (TreePath) null);
                for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                    l.treeNodesChanged(evt);
                }
            } else {
                synchronized (parent.children) {
                    // indexOf is -1 if this node is not among its parent's children.
                    int index = parent.children.indexOf(this);
                    TreeModelEvent evt = new TreeModelEvent(model, parent.getPath(),
                            new int[]{index}, new Object[]{this});
                    for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                        l.treeNodesChanged(evt);
                    }
                }
            }
        }

        /**
         * Unlike remove, this has no loaded-parent check. If the node is not among its parent's
         * children, indexOf gives -1 and the list removal throws IndexOutOfBoundsException.
         */
        public void removeFromParent() {
            if (parent != null) {
                synchronized (parent.children) {
                    int index = parent.children.indexOf(this);
                    parent.children.remove(index);
                    TreeModelEvent evt = new TreeModelEvent(model, parent.getPath(),
                            new int[]{index}, new Object[]{this});
                    for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                        l.treeNodesRemoved(evt);
                    }
                }
            }
        }

        /**
         * Scans from the start while the new child compares greater, then inserts there and fires
         * one insert event. For example, inserting b into [a, c] stops at c, giving index 1. On a
         * tie the scan stops, so the new child goes before existing equal ones.
         */
        public void insertSorted(NodeImpl child, Comparator comp) {
            int index = 0;
            while (index < children.size() &&
                    comp.compare(child.getContent(), children.get(index).getContent()) > 0) {
                index++;
            }
            children.add(index, child);
            TreeModelEvent evt = new TreeModelEvent(model, getPath(), new int[]{index},
                    new Object[]{child});
            for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                l.treeNodesInserted(evt);
            }
        }

        /**
         * Throws for the root or for a node whose parent has not loaded; otherwise removes it and
         * fires a removal event with its former index.
         */
        public void remove() {
            if (parent == null) {
                throw new IllegalStateException("Cannot remove the root");
            } else if (!parent.isLoaded()) {
                throw new IllegalStateException("Parent is not loaded");
            } else {
                synchronized (parent.children) {
                    int index = parent.children.indexOf(this);
                    parent.children.remove(index);
                    TreeModelEvent evt = new TreeModelEvent(model, parent.getPath(),
                            new int[]{index}, new Object[]{this});
                    for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                        l.treeNodesRemoved(evt);
                    }
                }
            }
        }

        /**
         * Walks parent links up to the root, adding each node at the front, so the path runs from
         * the root down to this node.
         */
        private TreePath getPath() {
            List<NodeImpl> nodes = new ArrayList<NodeImpl>();
            NodeImpl current = this;
            while (current != null) {
                nodes.add(0, current);
                current = current.parent;
            }
            return new TreePath(nodes.toArray());
        }

        /**
         * Callers hold the children lock when they call this, and loading is set before the
         * submit, so concurrent getChildren or getChildCount calls do not start a second load.
         */
        private void load() {
            loading = true;
            exec.submit(new SwingWorker<List<NodeImpl>, Void>() {

                @Override
                protected List<NodeImpl> doInBackground() throws Exception {
                    // The loader runs on the pool thread, not the event thread.
                    return loader.load(NodeImpl.this);
                }

                @Override
                protected void done() {
                    try {
                        // A loader exception is rethrown on the event thread, and loadCompleted is
                        // not reached. loading then stays true and loaded stays false, so later
                        // calls start no new load.
                        loadCompleted(get());
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
            });
        }

        /**
         * Runs on the event thread from done. It appends the loaded children, fires one insert
         * event covering all of them, wakes any threads in waitUntilLoaded, and finally fires a
         * change event for this node.
         */
        private void loadCompleted(List<NodeImpl> result) {
            synchronized (children) {
                loading = false;
                loaded = true;
                children.addAll(result);
                // Indices 0 to size minus 1; for example, three children give {0, 1, 2}.
                int[] childIndices = new int[children.size()];
                for (int i = 0; i < children.size(); i++) {
                    childIndices[i] = i;
                }
                TreeModelEvent evt = new TreeModelEvent(model, getPath(),
                        childIndices, children.toArray());
                for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
                    l.treeNodesInserted(evt);
                }
                // Wakes every thread blocked in waitUntilLoaded on this node.
                children.notifyAll();
            }
            // Called after the lock is released; fireChanged then takes the parent's lock, not
            // this node's.
            fireChanged();
        }

        /**
         * Builds the child nodes for the given parent. It is called on a background thread, so
         * implementations only build nodes and read from userStore.
         */
        public static interface Loader {

            public List<NodeImpl> load(NodeImpl parent);
        }
    }

    /**
     * Listeners go into the shared list that every node fires to directly.
     */
    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(TreeModelListener.class, l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }

    public Object getRoot() {
        return root;
    }

    /**
     * Asking for the count starts the node's lazy load on first use, so the first answer for an
     * unloaded node is 0.
     */
    public int getChildCount(Object parent) {
        return ((NodeImpl) parent).getChildCount();
    }

    /**
     * Indexes into the current children, which may still be empty while the node loads.
     */
    public Object getChild(Object parent, int index) {
        return ((NodeImpl) parent).getChildren().get(index);
    }

    /**
     * Returns -1 when child is not, or not yet, among the parent's children.
     */
    public int getIndexOfChild(Object parent, Object child) {
        return ((NodeImpl) parent).getChildren().indexOf(child);
    }

    public boolean isLeaf(Object node) {
        return ((NodeImpl) node).isLeaf();
    }

    /**
     * Edits made in a tree cell are ignored; this model applies changes only through its save, add
     * and remove methods.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
    }
}
