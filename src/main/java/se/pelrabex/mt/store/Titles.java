package se.pelrabex.mt.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * The titles of a model, symbol or edge, one per language, as stored in the
 * {@code title} table under the owner's UUID.
 */
class Titles {

    private final Map<Long, String> byLanguage = new HashMap<>();

    Titles() {
    }

    /**
     * Reads the stored titles of an owner.
     */
    Titles(Connection c, String ownerUUID) throws SQLException {
        try (PreparedStatement statement = c.prepareStatement(
                "SELECT language_id, title FROM title WHERE owner_uuid = ?")) {
            statement.setString(1, ownerUUID);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    byLanguage.put(result.getLong(1), result.getString(2));
                }
            }
        }
    }

    /**
     * @return the title as typed in the language, or an empty title
     */
    String raw(MTLanguage language) {
        String title = language == null ? null : byLanguage.get(language.getID());
        return title == null ? "" : title;
    }

    /**
     * @return the title in the language, else in the first of the languages
     * that has one, else an empty title
     */
    String get(MTLanguage language, List<MTLanguage> languages) {
        String title = raw(language);
        for (int i = 0; title.isEmpty() && i < languages.size(); i++) {
            title = raw(languages.get(i));
        }
        return title;
    }

    void set(MTLanguage language, String title) {
        if (language != null) {
            byLanguage.put(language.getID(), title);
        }
    }

    void copyTo(Titles other) {
        other.byLanguage.putAll(byLanguage);
    }

    void save(Connection c, String ownerUUID) throws SQLException {
        Rows.update(c, "DELETE FROM title WHERE owner_uuid = ?", ownerUUID);
        for (Map.Entry<Long, String> title : byLanguage.entrySet()) {
            Rows.update(c, "INSERT INTO title (owner_uuid, language_id, title) VALUES (?, ?, ?)",
                    ownerUUID, title.getKey(), title.getValue());
        }
    }
}
