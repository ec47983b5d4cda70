package galvovan;

import se.pelrabex.mt.proxy.ProxySettings;

/**
 * The proxy the user has set up in the application properties: the keys
 * {@code proxyHost}, {@code proxyPort}, {@code proxyUser} and
 * {@code proxyPassword}. Without a proxy host the proxy of the system is
 * used.
 */
public class ApplicationProfileProxySettings implements ProxySettings {

    private static final int DEFAULT_PORT = 80;

    @Override
    public String getHost() {
        return ApplicationProperties.getProperty("proxyHost");
    }

    @Override
    public int getPort() {
        String port = ApplicationProperties.getProperty("proxyPort");
        if (port != null) {
            try {
                return Integer.parseInt(port.trim());
            } catch (NumberFormatException ex) {
                // fall back to the default port
            }
        }
        return DEFAULT_PORT;
    }

    @Override
    public String getUserName() {
        return ApplicationProperties.getProperty("proxyUser");
    }

    @Override
    public char[] getPassword() {
        String password = ApplicationProperties.getProperty("proxyPassword");
        return password == null ? null : password.toCharArray();
    }
}
