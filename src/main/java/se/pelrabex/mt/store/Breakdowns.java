/*
 * Static helpers over the breakdown table, which links an owner UUID to the UUIDs of the models it
 * breaks down into. Each helper runs one statement through the repository's withConnection. create
 * merges on the pair, so creating the same link twice still leaves one row. remove deletes only
 * the given pair.
 */
package se.pelrabex.mt.store;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * The breakdowns of symbols and edges in a local repository: the models
 * each of them breaks down into, as stored in the {@code breakdown} table
 * under the symbol's or edge's UUID.
 */
final class Breakdowns {

    private Breakdowns() {
    }

    static List<String> modelUUIDs(LocalRepositoryConnection repo, String ownerUUID) {
        return repo.withConnection(c -> {
            List<String> uuids = new ArrayList<>();
            try (PreparedStatement statement = c.prepareStatement(
                    "SELECT model_uuid FROM breakdown WHERE owner_uuid = ? ORDER BY model_uuid")) {
                statement.setString(1, ownerUUID);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        uuids.add(result.getString(1));
                    }
                }
            }
            return uuids;
        });
    }

    static List<ModelImpl> models(LocalRepositoryConnection repo, String ownerUUID) {
        // The owner UUID binds the single placeholder in the subquery, and ModelImpl.find loads
        // the matching models.
        return ModelImpl.find(repo, "m.uuid IN (SELECT model_uuid FROM breakdown WHERE owner_uuid = ?)", ownerUUID);
    }

    static void create(LocalRepositoryConnection repo, String ownerUUID, String modelUUID) {
        // The MERGE is keyed on both columns, so the call is idempotent.
        repo.withConnection(c -> Rows.update(c, "MERGE INTO breakdown (owner_uuid, model_uuid)"
                + " KEY (owner_uuid, model_uuid) VALUES (?, ?)", ownerUUID, modelUUID));
    }

    static void remove(LocalRepositoryConnection repo, String ownerUUID, String modelUUID) {
        // Removing a link that is not there deletes nothing and raises no error here.
        repo.withConnection(c -> Rows.update(c, "DELETE FROM breakdown WHERE owner_uuid = ? AND model_uuid = ?",
                ownerUUID, modelUUID));
    }
}
