package se.pelrabex.mt.proxy;

/**
 * The proxy the application connects through, as the user has set it up.
 * The values are read every time they are needed, so changed settings take
 * effect for the authentication without installing them again.
 */
public interface ProxySettings {

    /**
     * @return the host name of the proxy, or null or empty to use the proxy
     *         of the operating system (or none)
     */
    String getHost();

    /**
     * @return the port of the proxy
     */
    int getPort();

    /**
     * @return the user name to log in to the proxy with, or null or empty if
     *         the proxy needs no login
     */
    String getUserName();

    /**
     * @return the password to log in to the proxy with
     */
    char[] getPassword();
}
