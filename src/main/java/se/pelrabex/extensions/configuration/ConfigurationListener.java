package se.pelrabex.extensions.configuration;

/**
 * Service notified when a configuration is saved in the
 * {@link ConfigurationStore}.
 */
public interface ConfigurationListener {

    /**
     * @param configuration the configuration that was saved
     */
    void update(Configuration configuration);
}
