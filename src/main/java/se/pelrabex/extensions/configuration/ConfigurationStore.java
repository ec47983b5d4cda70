package se.pelrabex.extensions.configuration;

/**
 * Service storing the configurations of extensions between sessions.
 */
public interface ConfigurationStore {

    /**
     * Saves a configuration and notifies the configuration listeners.
     *
     * @param config the configuration to save
     */
    void addConfiguration(Configuration config);

    /**
     * @param configName the name of the configuration
     * @return the saved configuration, or null if there is none or it can't be
     * read
     */
    Configuration getConfiguration(String configName);

    /**
     * Removes a saved configuration.
     *
     * @param configName the name of the configuration
     * @return the removed configuration, or null if there was none
     */
    Configuration removeConfiguration(String configName);

    /**
     * @param configName the name of the new configuration
     * @return a new configuration without settings; it is not saved
     */
    Configuration createEmptyConfiguration(String configName);

    void addConfigurationListener(ConfigurationListener listener);

    void removeConfigurationListener(ConfigurationListener listener);
}
