package se.pelrabex.mt.store;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRole;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.plugin.MTDataProvider;

/**
 * A local repository as stored in its {@code repository} row, with its
 * colour scheme in its properties and the publish profiles its publish
 * services saved as plugin data; its attribute types are those its
 * configuration brought. Groups and roles are not stored in local
 * repositories.
 */
class RepositoryImpl implements MTRepository {

    /** The repository property holding the colour scheme. */
    private static final String COLOR_SCHEME_PROPERTY = "colorScheme";

    private final LocalRepositoryConnection repo;
    private final long id;
    private final String uuid;
    private final String title;
    private ColorSchemeImpl colorScheme;
    private List<MTAttributeType> attributeTypes;

    RepositoryImpl(LocalRepositoryConnection repo, long id, String uuid, String title) {
        this.repo = repo;
        this.id = id;
        this.uuid = uuid;
        this.title = title;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public synchronized MTColorScheme getCurrentColorScheme() {
        if (colorScheme == null) {
            colorScheme = ColorSchemeImpl.fromText(repo.getStringProperty(COLOR_SCHEME_PROPERTY));
        }
        return colorScheme;
    }

    /**
     * @return the attribute types of the repository, the same objects on
     * every call
     */
    @Override
    public synchronized List<MTAttributeType> findAttributeTypes() {
        if (attributeTypes == null) {
            attributeTypes = AttributeTypeImpl.findAll(repo);
        }
        return attributeTypes;
    }

    /**
     * @return the workspaces of the repository, oldest first
     */
    @Override
    public List<MTWorkspace> findWorkspaces() {
        return repo.withConnection(c -> {
            List<MTWorkspace> found = new ArrayList<>();
            try (PreparedStatement statement = c.prepareStatement(
                    "SELECT id, title, locked FROM workspace WHERE repository_id = ? ORDER BY id")) {
                statement.setLong(1, id);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        found.add(new WorkspaceImpl(repo, result.getLong(1), id, result.getString(2),
                                result.getBoolean(3)));
                    }
                }
            }
            return found;
        });
    }

    @Override
    public MTWorkspace createWorkspace(String title) {
        long workspaceID = repo.withConnection(c -> Rows.insert(c,
                "INSERT INTO workspace (repository_id, title) VALUES (?, ?)", id, title));
        return new WorkspaceImpl(repo, workspaceID, id, title, false);
    }

    @Override
    public Collection<MTPluginData> findPluginData(MTDataProvider provider, String typeID) {
        return PluginDataImpl.find(repo, provider.getProviderUUID().toString(), typeID);
    }

    /**
     * @return new plugin data of the provider, stored when saved
     */
    @Override
    public MTPluginData createPluginData(MTDataProvider provider, String typeID) {
        return new PluginDataImpl(repo, 0, provider.getProviderUUID().toString(), typeID, new byte[0]);
    }

    /**
     * @return the publish profiles saved as plugin data of the type
     * {@link StoredPublishProfile#TYPE_ID}, by any provider
     */
    @Override
    public Collection<PublishProfile> findPublishProfiles() {
        return new ArrayList<>(StoredPublishProfile.findAll(repo));
    }

    @Override
    public MTGroup createGroup(String uuid) {
        throw new UnsupportedOperationException("Local repositories have no groups");
    }

    @Override
    public MTRole createRole(String uuid) {
        throw new UnsupportedOperationException("Local repositories have no roles");
    }

    @Override
    public void addUser(MTUser user) {
        throw new UnsupportedOperationException("Local repositories have one user");
    }

    @Override
    public void removeUser(MTUser user) {
        throw new UnsupportedOperationException("Local repositories have one user");
    }

    /**
     * Stores the colour scheme; the repository row changes only when the
     * repository is renamed, which stores it.
     */
    @Override
    public synchronized void save() {
        if (colorScheme != null) {
            repo.setStringProperty(COLOR_SCHEME_PROPERTY, colorScheme.toText());
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RepositoryImpl && ((RepositoryImpl) obj).id == id
                && Objects.equals(((RepositoryImpl) obj).uuid, uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, uuid);
    }

    @Override
    public String toString() {
        return title;
    }
}
