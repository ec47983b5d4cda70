package se.pelrabex.extender.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.configuration.Configuration;
import se.pelrabex.extensions.configuration.ConfigurationListener;
import se.pelrabex.extensions.configuration.ConfigurationStore;

/**
 * Store for Configurations that are serialized to files in the directory given
 * by the system property "2c8.ext". Registered ConfigurationListeners, see
 * {@link ConfigurationListener}, are notified when a configuration is saved.
 * Provides methods for saving, loading configurations
 *
 *
 */
public class ConfigStoreImpl implements ConfigurationStore, BundleActivator {

    /**
     * ConfigurationListenerTracker fills and empties this list through addConfigurationListener
     * and removeConfigurationListener.
     */
    List<ConfigurationListener> listeners;
    BundleContext context;
    ConfigurationListenerTracker configListenerTracker;

    @Override
    public void start(BundleContext context) throws Exception {
        this.context = context;
        //start a tracker to keep track of  all configurationListeners, which are registred with the listeners list
        configListenerTracker = new ConfigurationListenerTracker(context, this);
        configListenerTracker.open();
        //list contain the configurationListeners
        listeners = new LinkedList<>();
        //register the ConfigurationStore at context
        context.registerService(ConfigurationStore.class.getName(), this, null);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // The list is cleared before the tracker closes. The removedService calls made during
        // close() then find nothing left to remove.
        listeners.clear();
        configListenerTracker.close();
    }

    /**
     * Save a configuration to disk. The Configuration is then sent to the
     * update() method of any ConfigurationListeners
     */
    public void addConfiguration(Configuration config) {

        ObjectOutputStream oos = null;
        // The file path is "<2c8.ext property>/<configuration name>.ext". For example,
        // "/home/u/ext" and "a.B" give "/home/u/ext/a.B.ext".
        try {
            //create the file with the sytems property ext path and the name of Configuration and
            // extension .ext
            File file = new File(System.getProperty("2c8.ext") + "/" + config.getConfigurationName() + ".ext");
            //if the path to file doesn exist we create it
            if (!Files.exists(Paths.get(file.getParent()))) {
                // Missing parent directories are created, so the first save into a new directory
                // works.
                Files.createDirectories(Paths.get(file.getParent()));
            }
            // If the file already exists this does nothing, and the FileOutputStream below
            // overwrites its contents.
            file.createNewFile();
            // open a file output stream
            FileOutputStream fos = new FileOutputStream(file);
            // create an ObjectOutputStream so we can write data to files
            oos = new ObjectOutputStream(fos);
            //create a ConfigImpl with the name of Configuration and put all object data
            //from Configuration into ConfigImpl's Map configs
            ConfigImpl confImpl = new ConfigImpl(config.getConfigurationName());
            // Entries are copied into a ConfigImpl, so the stored object is always a ConfigImpl,
            // whatever Configuration implementation the caller passed in.
            for (Map.Entry<String, Object> e : config.getAll().entrySet()) {
                confImpl.put(e.getKey(), e.getValue());
            }
            //write ConfigImpl in the file as an object
            oos.writeObject(confImpl);
        } catch (IOException ex) {
            // A write failure is only logged. The listeners below are still notified.
            Logger.getLogger(ConfigStoreImpl.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            //close the output stream
            if (oos != null) {
                try {
                    // Closing the ObjectOutputStream also closes the underlying FileOutputStream.
                    oos.close();
                } catch (IOException ex) {
                    Logger.getLogger(ConfigStoreImpl.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        //send event with the configuration
        for (ConfigurationListener listener : listeners) {
            // Listeners receive the caller's object, not the copy that was written. They run only
            // after the stream is closed.
            listener.update(config);
        }

    }

    /**
     * Remove a configuration entirely
     *
     */
    @SuppressWarnings("UseSpecificCatch")
    public Configuration removeConfiguration(String configName) {
        //get the saved Configuration
        Configuration config = getConfiguration(configName);
        // The file is read before it is deleted, so the return value is the last saved content, or
        // null. The result of delete() is ignored, and listeners are not notified.
        File file = new File(System.getProperty("2c8.ext") + "/" + configName + ".ext");
        //delete the file so the Configuration isn't saved
        file.delete();
        return config;
    }

    /**
     * Loads a saved configuration by its name. Returns null if it doesn't
     * exist or can't be read.
     *
     */
    @SuppressWarnings({"UseSpecificCatch", "empty-statement"})
    public Configuration getConfiguration(String configName) {
        //open the file with the configName
        File file = new File(System.getProperty("2c8.ext") + "/" + configName + ".ext");
        // A missing file gives null.
        if (file.exists()) {
            //for big config files
            if (configName.equals("se.pelrabex.mt.queries.storage.QueryDataProvider$QueryConfig")
                    && file.length() >= 1 * 1024 * 1024) {
                // This one configuration is treated as absent once its file reaches 1 MiB (1 *
                // 1024 * 1024 = 1,048,576 bytes), so it is never read.
                return null;
            }
            ObjectInputStream ois = null;
            try {

                FileInputStream fis = new FileInputStream(file);
                // create an ObjectInputStream so we can read data from
                // files
                ois = new ObjectInputStream(fis);
                // Read or class-resolution failures are logged below and end in the final return
                // null.
                return (Configuration) ois.readObject();

            } catch (FileNotFoundException ex) {
                Logger.getLogger(ConfigStoreImpl.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(ConfigStoreImpl.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ClassNotFoundException ex) {
                Logger.getLogger(ConfigStoreImpl.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException ex) {
                        Logger.getLogger(ConfigStoreImpl.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }

        // Null is returned for a missing file, an oversized query configuration, or an unreadable
        // one.
        return null;
    }

    /**
     * Add an additional ConfigurationListener to the list of listeners
     * notified when a configuration is saved
     *
     */
    @Override
    public void addConfigurationListener(ConfigurationListener listener) {
        // Duplicates are not checked, so adding the same listener twice notifies it twice.
        listeners.add(listener);
    }

    /**
     * Remove a ConfigurationListener from the list, stop listening for
     * Configuration changes
     *
     * @param listener
     */
    @Override
    public void removeConfigurationListener(ConfigurationListener listener) {
        // Only the first occurrence of the listener is removed.
        listeners.remove(listener);
    }

    /**
     * The configuration is not written to disk until it is passed to addConfiguration.
     */
    public Configuration createEmptyConfiguration(String configName) {
        return new ConfigImpl(configName);
    }

}
