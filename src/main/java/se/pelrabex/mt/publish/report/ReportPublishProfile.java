package se.pelrabex.mt.publish.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.UUID;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.mt.publish.html.ProfileFile;

/**
 * A profile of the report publication: its type, UUID and title, stored as
 * one properties file (the profile data).
 */
public class ReportPublishProfile implements MutablePublishProfile {

    private final String uuid;
    private final String title;
    private String description = "";

    ReportPublishProfile(String uuid, String title) {
        this.uuid = uuid;
        this.title = title;
    }

    /**
     * @param profile a report profile, or any profile of the report profile
     * type such as one found in the repository
     * @return the profile as a report profile
     * @throws PublishProfileException if the profile data can't be read
     */
    static ReportPublishProfile of(PublishProfile profile) throws PublishProfileException {
        if (profile instanceof ReportPublishProfile) {
            return (ReportPublishProfile) profile;
        }
        return ProfileFile.fromData(profile, ReportPublishProfile::read);
    }

    /**
     * @return the profile stored in the stream
     * @throws PublishProfileException if the stream holds no report profile
     */
    static ReportPublishProfile read(InputStream in) throws IOException, PublishProfileException {
        Properties props = new Properties();
        props.load(in);
        if (!ReportPublishService.PROFILE_TYPE.equals(props.getProperty("type"))) {
            throw new PublishProfileException("Not a report publish profile");
        }
        ReportPublishProfile profile = new ReportPublishProfile(
                props.getProperty("uuid", UUID.randomUUID().toString()), props.getProperty("title", ""));
        profile.description = props.getProperty("description", "");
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
        props.store(out, "Report publish profile");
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
        return ReportPublishService.PROFILE_TYPE;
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
