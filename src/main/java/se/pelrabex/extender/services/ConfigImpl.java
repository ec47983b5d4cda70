package se.pelrabex.extender.services;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import se.pelrabex.extensions.configuration.Configuration;

/**
 * Configuration class for saving/loading/ keeping configurations.
 * Instances of this class will be saved to disk and loaded at later stage.
 *
 */
public class ConfigImpl implements Configuration {

    /**
     * Each single map call locks the map. Code that iterates the map returned by getAll() must
     * still synchronize on it.
     */
    final Map<String, Object> configs = Collections.synchronizedMap(new HashMap<String, Object>());
    private final String name;

    /**
     * ConfigStoreImpl writes serialized ConfigImpl instances to disk. Keep this value so that
     * files already written can still be read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     *
     * @param name name of Configuration
     */
    public ConfigImpl(String name) {
        this.name = name;
    }

    public synchronized Object get(String key) {
        return configs.get(key);
    }

    public Object remove(String key) {
        return configs.remove(key);
    }


    public void put(String key, Object value) {
        configs.put(key, value);
    }

    public boolean isEmpty() {
        return configs.isEmpty();
    }

    public int size() {
        return configs.size();
    }

    @Override
    public String getConfigurationName() {
        return name;
    }

    @Override
    public Map<String, Object> getAll() {
        // This returns the live map, not a copy, so changes made through it alter this
        // configuration.
        return configs;
    }

}
