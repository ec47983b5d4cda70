package se.pelrabex.mt.proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets up the network connections of the application to go through the
 * proxy of the user's settings, and answers the proxy's requests for a login.
 */
public final class ProxySetup {

    private static final Logger LOG = Logger.getLogger(ProxySetup.class.getName());

    private static volatile ProxySettings settings;

    private ProxySetup() {
    }

    /**
     * Makes the application connect through the proxy of the settings. Without
     * a proxy host in the settings the proxy of the operating system is used.
     * Must be called before the first network connection is made.
     */
    public static void install(ProxySettings proxySettings) {
        settings = proxySettings;
        String host = proxySettings == null ? null : proxySettings.getHost();
        if (host == null || host.trim().isEmpty()) {
            System.setProperty("java.net.useSystemProxies", "true");
            LOG.log(Level.INFO, "Using the proxy settings of the system");
        } else {
            String port = Integer.toString(proxySettings.getPort());
            System.setProperty("http.proxyHost", host.trim());
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyHost", host.trim());
            System.setProperty("https.proxyPort", port);
            LOG.log(Level.INFO, "Using proxy {0}:{1}", new Object[] {host.trim(), port});
        }
        if (hasLogin(proxySettings)) {
            // allow logging in to the proxy with Basic authentication for https as well
            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
            System.setProperty("jdk.http.auth.proxying.disabledSchemes", "");
        }
    }

    /**
     * Answers a request for a login from the proxy of the settings.
     *
     * @return the user name and password of the settings, or null if the
     *         request does not come from that proxy or no login is set up
     */
    public static PasswordAuthentication getProxyAuthentication(Authenticator.RequestorType type,
            String protocol, String host, int port) {
        ProxySettings current = settings;
        if (type != Authenticator.RequestorType.PROXY || !hasLogin(current)) {
            return null;
        }
        String proxyHost = current.getHost();
        if (proxyHost != null && !proxyHost.trim().isEmpty()) {
            if (host == null || !proxyHost.trim().equalsIgnoreCase(host)
                    || (port > 0 && port != current.getPort())) {
                return null;
            }
        }
        char[] password = current.getPassword();
        return new PasswordAuthentication(current.getUserName(),
                password == null ? new char[0] : password.clone());
    }

    private static boolean hasLogin(ProxySettings s) {
        return s != null && s.getUserName() != null && !s.getUserName().isEmpty();
    }
}
