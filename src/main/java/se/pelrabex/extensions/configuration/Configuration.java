package se.pelrabex.extensions.configuration;

import java.io.Serializable;
import java.util.Map;

/**
 * A named set of settings of an extension, kept by the
 * {@link ConfigurationStore}. Configurations are serialized when they are
 * stored, so the values must be serializable.
 */
public interface Configuration extends Serializable {

    /**
     * @return the name the configuration is stored under
     */
    String getConfigurationName();

    /**
     * @return all settings of the configuration, by key
     */
    Map<String, Object> getAll();
}
