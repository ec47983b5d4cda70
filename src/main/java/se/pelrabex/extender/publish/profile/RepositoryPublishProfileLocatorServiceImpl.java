package se.pelrabex.extender.publish.profile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;

/**
 * A Publish Profile Locator Service that returns all publish profiles stored in
 * the current repository.
 */
public class RepositoryPublishProfileLocatorServiceImpl implements PublishProfileLocatorService {

    /**
     * Returns name of this profile locator.
     *
     * @return name of this profile locator.
     */
    @Override
    public String getName() {
        return "Current repository (default)";
    }

    /**
     * Return all visible publish profiles for the current repository
     *
     * @return all visible publish profiles for the current repository, or an
     * empty list if there is no store or current repository.
     * @throws IOException If something went wrong in other end
     * @throws MTAccessException If something went wrong in other end
     */
    @Override
    public Collection<PublishProfile> findProfiles() throws IOException, MTAccessException {
        // A new list is built on every call. Callers always get a collection they can change, and
        // it is empty rather than null when no store or current repository is open.
        List<PublishProfile> profiles = new ArrayList<>();
        MTStore store = ExtensionFramework.getStore();
        if (store == null) {
            return profiles;
        }
        MTRepository repo = store.getCurrentRepository();
        if (repo == null) {
            return profiles;
        }
        // Profiles are copied into the new list, so the caller never holds the repository's own
        // collection. No filtering happens here.
        profiles.addAll(repo.findPublishProfiles());
        return profiles;
    }
}
