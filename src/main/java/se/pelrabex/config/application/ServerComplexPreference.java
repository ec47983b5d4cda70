package se.pelrabex.config.application;

import se.pelrabex.config.Preference;

/**
 * A repository server given by the application profile: how to reach it and
 * how it is presented to the user.
 */
public class ServerComplexPreference implements Preference {

    private final String name;
    private final String description;
    private final String hostname;
    private final int httpPort;
    private final boolean ssl;
    private final String uuid;

    /**
     * @param name the name shown for the server
     * @param description the description shown for the server
     * @param hostname the host name or address of the server
     * @param httpPort the HTTP(S) port of the server
     * @param ssl true if the server is reached over HTTPS
     * @param uuid the identity of the server entry, in the textual form of a
     * UUID
     */
    public ServerComplexPreference(String name, String description, String hostname, int httpPort, boolean ssl,
            String uuid) {
        this.name = name;
        this.description = description;
        this.hostname = hostname;
        this.httpPort = httpPort;
        this.ssl = ssl;
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getHostname() {
        return hostname;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public boolean isSSL() {
        return ssl;
    }

    /**
     * @return the identity of the server entry, in the textual form of a UUID
     */
    public String getUuid() {
        return uuid;
    }
}
