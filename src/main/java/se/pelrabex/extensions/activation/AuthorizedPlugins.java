package se.pelrabex.extensions.activation;

import java.util.Collection;

/**
 * Service listing the licensed extensions a licence key is authorized to
 * install.
 */
public interface AuthorizedPlugins {

    /**
     * @return the licence key the authorization is given for
     */
    String getLicenseKey();

    /**
     * @return the ids of the authorized extensions
     */
    Collection<String> getAuthorizedPlugins();
}
