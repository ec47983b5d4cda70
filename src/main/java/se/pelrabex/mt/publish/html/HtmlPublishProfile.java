package se.pelrabex.mt.publish.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.UUID;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;

/**
 * A profile of the HTML publication: its title, UUID and settings, stored as
 * one properties file (the profile data).
 */
public class HtmlPublishProfile implements MutablePublishProfile {

    private String uuid;
    private String title;
    private String description = "";
    private String language = "";
    private boolean includeAttributes = true;

    HtmlPublishProfile(String uuid, String title) {
        this.uuid = uuid;
        this.title = title;
    }

    /**
     * @param profile an HTML profile, or any profile of the HTML profile
     * type such as one found in the repository
     * @return the profile as an HTML profile
     * @throws PublishProfileException if the profile data can't be read
     */
    static HtmlPublishProfile of(PublishProfile profile) throws PublishProfileException {
        if (profile instanceof HtmlPublishProfile) {
            return (HtmlPublishProfile) profile;
        }
        return ProfileFile.fromData(profile, HtmlPublishProfile::read);
    }

    /**
     * @return the profile stored in the stream
     * @throws PublishProfileException if the stream holds no HTML profile
     */
    static HtmlPublishProfile read(InputStream in) throws IOException, PublishProfileException {
        Properties props = new Properties();
        props.load(in);
        if (!HtmlPublishService.PROFILE_TYPE.equals(props.getProperty("type"))) {
            throw new PublishProfileException("Not an HTML publish profile");
        }
        HtmlPublishProfile profile = new HtmlPublishProfile(
                props.getProperty("uuid", UUID.randomUUID().toString()), props.getProperty("title", ""));
        profile.description = props.getProperty("description", "");
        profile.language = props.getProperty("language", "");
        profile.includeAttributes = Boolean.parseBoolean(props.getProperty("includeAttributes", "true"));
        return profile;
    }

    /**
     * Writes the profile as properties that {@link #read(InputStream)} reads.
     */
    void write(OutputStream out) throws IOException {
        Properties props = new Properties();
        props.setProperty("type", getType());
        props.setProperty("uuid", uuid);
        props.setProperty("title", title);
        props.setProperty("description", description);
        props.setProperty("language", language);
        props.setProperty("includeAttributes", Boolean.toString(includeAttributes));
        props.store(out, "HTML publish profile");
    }

    String getUUID() {
        return uuid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getType() {
        return HtmlPublishService.PROFILE_TYPE;
    }

    /**
     * @return the title of the language to publish in, or empty for the
     * current language
     */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language == null ? "" : language;
    }

    /**
     * @return true if the symbol tables show the attribute values
     */
    public boolean isIncludeAttributes() {
        return includeAttributes;
    }

    public void setIncludeAttributes(boolean includeAttributes) {
        this.includeAttributes = includeAttributes;
    }

    @Override
    public byte[] getProfileData() {
        return ProfileFile.toData(this::write);
    }

    @Override
    public String toString() {
        return title;
    }
}
