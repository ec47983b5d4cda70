package se.pelrabex.extensions.publish;

/**
 * A publish profile: the settings a {@link PublishService} publishes with.
 */
public interface PublishProfile {

    String getTitle();

    String getDescription();

    /**
     * @return the profile type, matching {@link PublishService#getProfileType()}
     * of the services that can publish it
     */
    String getType();

    /**
     * @return the stored form of the profile, or null if it has none
     */
    byte[] getProfileData();
}
