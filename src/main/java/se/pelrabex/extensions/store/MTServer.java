package se.pelrabex.extensions.store;

import java.awt.Color;
import java.util.List;

/**
 * Server side services of the store: factories for users, colour schemes and
 * colour transformers, publish templates and the server log.
 */
public interface MTServer {

    /**
     * @return a new, empty colour scheme
     */
    MTColorScheme createColorScheme();

    /**
     * @param color the colour to use
     * @return a new {@link MTRgbColorTransformer}
     */
    MTColorTransformer createRgbColorTransformer(Color color);

    /**
     * @param hue the hue shift, -1 to 1
     * @param saturation the saturation shift, -1 to 1
     * @param brightness the brightness shift, -1 to 1
     * @return a new {@link MTHsbColorTransformer}
     */
    MTColorTransformer createHsbColorTransformer(float hue, float saturation, float brightness);

    /**
     * @param userName the login name of the new user
     * @return the new, unsaved user
     */
    MTUser createUser(String userName);

    /**
     * @param userName a login name
     * @return the user, or null if there is none
     */
    MTUser findUser(String userName);

    /**
     * @return every user, by the order they were created in
     */
    List<MTUser> findUsers();

    /**
     * @param profileType the publish profile type
     * @return the default template of the profile type
     */
    MTPublishTemplate getDefaultPublishTemplate(String profileType);

    /**
     * @return the content of the server log
     */
    String getServerLog();
}
