package galvovan.repository.users;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRole;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;

/**
 * Keeps the users, repositories, groups and roles that {@link ServerUsersModel}
 * shows, and who belongs where. It starts from what the store knows, the
 * users of the server, the signed-in user and the open repository, and is
 * kept up to date by the model once its changes have been saved on the
 * server.
 * <p>
 * The getters return copies, may be called from any thread and throw no
 * checked exceptions.
 */
public class ServerUserStore {

    private static final Comparator<MTUser> USER_ORDER = (a, b) -> String.CASE_INSENSITIVE_ORDER
            .compare(a.getUserName(), b.getUserName());

    private final MTStore store;
    private final Set<MTUser> users = new LinkedHashSet<>();
    private final Set<MTRepository> repositories = new LinkedHashSet<>();
    private final Map<MTRepository, Set<MTUser>> repositoryUsers = new HashMap<>();
    private final Map<MTRepository, Set<MTGroup>> repositoryGroups = new HashMap<>();
    private final Map<MTRepository, Set<MTRole>> repositoryRoles = new HashMap<>();
    private final Map<MTGroup, Set<MTUser>> groupUsers = new HashMap<>();
    private final Map<MTRole, Set<MTUser>> roleUsers = new HashMap<>();
    private boolean loaded;

    /**
     * @param store the store connected to the server
     */
    public ServerUserStore(MTStore store) {
        this.store = store;
    }

    /**
     * @return all users of the server, by user name
     */
    public synchronized List<MTUser> getUsers() {
        load();
        return sorted(users);
    }

    /**
     * @return the users of a repository, by user name
     */
    public synchronized List<MTUser> getUsers(MTRepository repository) {
        load();
        return sorted(members(repositoryUsers, repository));
    }

    /**
     * @return the users of a group, by user name
     */
    public synchronized List<MTUser> getUsers(MTGroup group) {
        load();
        return sorted(members(groupUsers, group));
    }

    /**
     * @return the users that have a role, by user name
     */
    public synchronized List<MTUser> getUsers(MTRole role) {
        load();
        return sorted(members(roleUsers, role));
    }

    /**
     * @return the repositories of the server
     */
    public synchronized Iterable<MTRepository> getRepositories() {
        load();
        return new ArrayList<>(repositories);
    }

    /**
     * @return the groups of a repository
     */
    public synchronized Iterable<MTGroup> getGroups(MTRepository repository) {
        load();
        return new ArrayList<>(members(repositoryGroups, repository));
    }

    /**
     * @return the roles of a repository
     */
    public synchronized Iterable<MTRole> getRoles(MTRepository repository) {
        load();
        return new ArrayList<>(members(repositoryRoles, repository));
    }

    /**
     * Records a user created on the server.
     */
    public synchronized void add(MTUser user) {
        load();
        users.add(user);
    }

    /**
     * Records users added to a group on the server.
     */
    public synchronized void addUsers(MTGroup group, Collection<MTUser> members) {
        load();
        groupUsers.computeIfAbsent(group, g -> new LinkedHashSet<>()).addAll(members);
    }

    /**
     * Records users removed from a group on the server.
     */
    public synchronized void removeUsers(MTGroup group, Collection<MTUser> members) {
        load();
        members(groupUsers, group).removeAll(members);
    }

    /**
     * Records users given a role on the server.
     */
    public synchronized void addUsers(MTRole role, Collection<MTUser> members) {
        load();
        roleUsers.computeIfAbsent(role, r -> new LinkedHashSet<>()).addAll(members);
    }

    /**
     * Records users whose role was taken away on the server.
     */
    public synchronized void removeUsers(MTRole role, Collection<MTUser> members) {
        load();
        members(roleUsers, role).removeAll(members);
    }

    /**
     * Records a role created in a repository on the server.
     */
    public synchronized void addRole(MTRepository repository, MTRole role) {
        load();
        repositories.add(repository);
        repositoryRoles.computeIfAbsent(repository, r -> new LinkedHashSet<>()).add(role);
    }

    /**
     * Fills the store, on first use, with the users of the server, the
     * signed-in user and the open repository.
     */
    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        if (store == null || !store.isConnected()) {
            return;
        }
        MTUser user = store.getCurrentUser();
        MTRepository repository = store.getCurrentRepository();
        if (user != null) {
            users.add(user);
        }
        users.addAll(store.getServer().findUsers());
        if (repository != null) {
            repositories.add(repository);
            if (user != null) {
                repositoryUsers.computeIfAbsent(repository, r -> new LinkedHashSet<>()).add(user);
            }
        }
    }

    private static <K, V> Set<V> members(Map<K, Set<V>> map, K key) {
        Set<V> members = map.get(key);
        return members == null ? new LinkedHashSet<>() : members;
    }

    private static List<MTUser> sorted(Collection<MTUser> users) {
        List<MTUser> result = new ArrayList<>(users);
        result.sort(USER_ORDER);
        return result;
    }
}
