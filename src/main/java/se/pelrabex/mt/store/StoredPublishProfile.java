package se.pelrabex.mt.store;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.publish.MutablePublishProfile;

/**
 * A publish profile saved in a local repository: plugin data of any provider
 * with the type id {@link #TYPE_ID}, whose content is a properties file
 * giving at least the {@code type} and {@code title} of the profile. The
 * content is the profile data, which the publish service of the type reads.
 */
class StoredPublishProfile implements MutablePublishProfile {

    /** The plugin data type id publish services save their profiles under. */
    static final String TYPE_ID = "publish-profile";

    private final String title;
    private final String description;
    private final String type;
    private final byte[] data;

    private StoredPublishProfile(String title, String description, String type, byte[] data) {
        this.title = title;
        this.description = description;
        this.type = type;
        this.data = data;
    }

    /**
     * @return the publish profiles saved in the repository, sorted by title;
     * content that can't be read is skipped
     */
    static Collection<StoredPublishProfile> findAll(LocalRepositoryConnection repo) {
        List<byte[]> contents = repo.withConnection(c -> {
            List<byte[]> found = new ArrayList<>();
            try (PreparedStatement statement = c.prepareStatement(
                    "SELECT content FROM plugin_data WHERE type_id = ? ORDER BY id")) {
                statement.setString(1, TYPE_ID);
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        found.add(result.getBytes(1));
                    }
                }
            }
            return found;
        });
        List<StoredPublishProfile> profiles = new ArrayList<>();
        for (byte[] content : contents) {
            Properties props = new Properties();
            try (InputStream in = new ByteArrayInputStream(content == null ? new byte[0] : content)) {
                props.load(in);
            } catch (IOException | IllegalArgumentException ex) {
                Logger.getLogger(StoredPublishProfile.class.getName()).log(Level.WARNING,
                        "Skipping a publish profile that can't be read", ex);
                continue;
            }
            if (props.getProperty("type") != null && props.getProperty("title") != null) {
                profiles.add(new StoredPublishProfile(props.getProperty("title"),
                        props.getProperty("description", ""), props.getProperty("type"), content));
            }
        }
        profiles.sort((a, b) -> a.title.compareToIgnoreCase(b.title));
        return profiles;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public byte[] getProfileData() {
        return data.clone();
    }

    @Override
    public String toString() {
        return title;
    }
}
