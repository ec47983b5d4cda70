package se.pelrabex.extensions.publish;

import java.io.IOException;
import java.util.Collection;

import se.pelrabex.extensions.store.MTAccessException;

/**
 * Service finding the publish profiles of one source.
 */
public interface PublishProfileLocatorService {

    /**
     * @return the name of the source
     */
    String getName();

    /**
     * @return the profiles of the source
     * @throws IOException if the source can't be read
     * @throws MTAccessException if the repository can't be read
     */
    Collection<PublishProfile> findProfiles() throws IOException, MTAccessException;
}
