package se.pelrabex.extensions.store.connection;

import java.util.UUID;

/**
 * The settings of a repository server the user can connect to.
 */
public class Server {

    private String name;
    private String description;
    private String hostname;
    private int httpPort;
    private boolean ssl;
    private UUID uuid = UUID.randomUUID();
    private String username;
    private String password;
    private boolean editable = true;

    public Server() {
    }

    /**
     * @return the name shown to the user
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    /**
     * @return true if the server is reached over HTTPS
     */
    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    /**
     * @return the id that identifies these settings
     */
    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * @return the login name
     */
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return true if the user may change or remove these settings
     */
    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
