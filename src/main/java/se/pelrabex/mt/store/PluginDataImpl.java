/*
 * Loads and stores one provider's binary content for a type id as plugin_data rows. find wraps
 * each matching row, in id order. An object made with id zero is new: its first save inserts a row
 * and keeps the generated id, so each later save updates that row's content only. Content is
 * copied on get and set, so callers cannot change the held array through what they pass or
 * receive.
 */
package se.pelrabex.mt.store;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.store.MTPluginData;

/**
 * Data a plugin keeps in a local repository, as stored in its
 * {@code plugin_data} row: binary content of a provider, for a type id.
 */
class PluginDataImpl implements MTPluginData {

    private final LocalRepositoryConnection repo;
    private final String providerUUID;
    private final String typeID;
    /**
     * Zero means there is no row yet; save replaces it with the generated id.
     */
    private long id;
    private byte[] content;

    PluginDataImpl(LocalRepositoryConnection repo, long id, String providerUUID, String typeID, byte[] content) {
        this.repo = repo;
        this.id = id;
        this.providerUUID = providerUUID;
        this.typeID = typeID;
        this.content = content;
    }

    /**
     * @return the stored data of the provider for the type id
     */
    static Collection<MTPluginData> find(LocalRepositoryConnection repo, String providerUUID, String typeID) {
        // No matching rows gives an empty collection.
        return repo.withConnection(c -> {
            List<MTPluginData> found = new ArrayList<>();
            try (PreparedStatement statement = c.prepareStatement("SELECT id, content FROM plugin_data"
                    + " WHERE provider_uuid = ? AND type_id = ? ORDER BY id")) {
                statement.setString(1, providerUUID);
                statement.setString(2, typeID);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        found.add(new PluginDataImpl(repo, result.getLong(1), providerUUID, typeID,
                                result.getBytes(2)));
                    }
                }
            }
            return found;
        });
    }

    @Override
    public byte[] getBinaryContent() {
        return content.clone();
    }

    @Override
    public void setBinaryContent(byte[] content) {
        // A null argument throws NullPointerException from the clone.
        this.content = content.clone();
    }

    @Override
    public void save() {
        repo.withConnection(c -> {
            // Because id is reassigned here, calling save twice on a new object inserts once and
            // then updates.
            if (id == 0) {
                id = Rows.insert(c, "INSERT INTO plugin_data (provider_uuid, type_id, content) VALUES (?, ?, ?)",
                        providerUUID, typeID, content);
            } else {
                // Provider and type id are fixed at insert and are never rewritten.
                Rows.update(c, "UPDATE plugin_data SET content = ? WHERE id = ?", content, id);
            }
            return null;
        });
    }
}
