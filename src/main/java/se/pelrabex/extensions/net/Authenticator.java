package se.pelrabex.extensions.net;

import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Optional;

/**
 * Service supplying credentials for network connections that require
 * authentication. The first service that answers is used; when none does,
 * the proxy settings of the application are used.
 */
public interface Authenticator {

    /**
     * @param requestingURL the URL that requires authentication
     * @param isProxy true if the request comes from a proxy
     * @param requestingSite the address of the site, or null if unknown
     * @return the credentials, or an empty optional if this service has none
     */
    Optional<PasswordAuthentication> authenticate(URL requestingURL, boolean isProxy, InetAddress requestingSite);
}
