package galvovan;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The application's own settings as key/value strings, kept in the file
 * {@code application.properties} of the settings folder
 * ({@code 2c8.appdata.settings}). Listeners can follow single keys; they are
 * told about every change made with {@link #setProperty(String, String)}.
 * The settings are written back by {@link #storeProperties()} and when the
 * application exits.
 */
public final class ApplicationProperties {

    private static final Logger LOG = Logger.getLogger(ApplicationProperties.class.getName());
    private static final String FILE_NAME = "application.properties";

    private static final Properties properties = new Properties();
    private static final PropertyChangeSupport changeSupport = new PropertyChangeSupport(ApplicationProperties.class);
    private static File file;
    private static boolean storeOnExit;

    private ApplicationProperties() {
    }

    /**
     * Loads the settings from the settings folder. Keys set before are kept
     * unless the file has them too.
     */
    public static synchronized void createProperties() {
        String settings = System.getProperty("2c8.appdata.settings");
        if (settings == null) {
            LOG.log(Level.SEVERE, "2c8.appdata.settings is not set, the settings will not be kept");
            return;
        }
        file = new File(settings, FILE_NAME);
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            } catch (IOException | IllegalArgumentException ex) {
                LOG.log(Level.SEVERE, "Could not read the settings from " + file, ex);
            }
        }
        if (!storeOnExit) {
            storeOnExit = true;
            Runtime.getRuntime().addShutdownHook(new Thread(ApplicationProperties::storeProperties,
                    "store application properties"));
        }
    }

    /**
     * Writes the settings to the settings folder.
     */
    public static synchronized void storeProperties() {
        if (file == null) {
            return;
        }
        File temp = new File(file.getParentFile(), FILE_NAME + "~");
        try {
            file.getParentFile().mkdirs();
            try (OutputStream out = Files.newOutputStream(temp.toPath())) {
                properties.store(out, "2c8 Modeling Tool settings");
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Could not write the settings to " + file, ex);
        }
    }

    /**
     * @return the value of the key, or null if it is not set
     */
    public static String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * @return the value of the key, or {@code def} if it is not set
     */
    public static String getProperty(String key, String def) {
        return properties.getProperty(key, def);
    }

    /**
     * Sets the value of a key and tells the listeners of the key. A null
     * value removes the key.
     */
    public static void setProperty(String key, String value) {
        Object old = value == null ? properties.remove(key) : properties.setProperty(key, value);
        changeSupport.firePropertyChange(key, old, value);
    }

    /**
     * @return the value of the key as a boolean, or {@code def} if it is not
     * set or neither "true" nor "false"
     */
    public static boolean getBoolean(String key, boolean def) {
        String value = properties.getProperty(key);
        if (value != null) {
            value = value.trim();
            if ("true".equalsIgnoreCase(value)) {
                return true;
            } else if ("false".equalsIgnoreCase(value)) {
                return false;
            }
        }
        return def;
    }

    public static void setBoolean(String key, boolean value) {
        setProperty(key, Boolean.toString(value));
    }

    /**
     * Adds a listener that is told when the value of the key changes.
     */
    public static void addPropertyChangeListener(String key, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(key, listener);
    }

    public static void removePropertyChangeListener(String key, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(key, listener);
    }
}
