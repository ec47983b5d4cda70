package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.store.plugin.MTDataProvider;

/**
 * An open repository: its attribute types, colour scheme, plugin data,
 * publish profiles, users, groups and roles.
 */
public interface MTRepository extends MTRepositoryHeader {

    /**
     * @return the colour scheme models are drawn with
     */
    MTColorScheme getCurrentColorScheme();

    List<MTAttributeType> findAttributeTypes();

    /**
     * @return the workspaces of the repository
     */
    List<MTWorkspace> findWorkspaces();

    /**
     * @param title the title of the new workspace
     * @return a new, empty workspace of the repository
     */
    MTWorkspace createWorkspace(String title);

    /**
     * @param provider the data provider owning the data
     * @param typeID the id of the data type
     * @return the plugin data of the provider and type
     */
    Collection<MTPluginData> findPluginData(MTDataProvider provider, String typeID);

    /**
     * @param provider the data provider owning the data
     * @param typeID the id of the data type
     * @return new, empty plugin data
     */
    MTPluginData createPluginData(MTDataProvider provider, String typeID);

    Collection<PublishProfile> findPublishProfiles();

    /**
     * @param uuid the UUID of the new group
     * @return the new, unsaved group
     */
    MTGroup createGroup(String uuid);

    /**
     * @param uuid the UUID of the new role
     * @return the new, unsaved role
     */
    MTRole createRole(String uuid);

    void addUser(MTUser user);

    void removeUser(MTUser user);

    /**
     * Stores changes to the repository and its users.
     */
    void save();
}
