package galvovan;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import galvovan.logg.LoggZookeeper;

/**
 * The folders where the application keeps its data: machine-local data
 * (extensions, bundle cache, caches), roaming data (settings that follow the
 * user, e.g. the server list) and the settings (application properties,
 * profiles, repository configurations).
 * <p>
 * Creating an {@code AppData} publishes the folders as the system properties
 * {@code 2c8.appdata.local}, {@code 2c8.appdata.roaming} and
 * {@code 2c8.appdata.settings}, makes sure they exist and starts the log
 * file there, so that it holds the whole run. A folder given on the command
 * line with {@code -D} is kept; otherwise it is placed under {@code ~/.2c8}.
 */
public class AppData {

    private static final String LOCAL = "2c8.appdata.local";
    private static final String ROAMING = "2c8.appdata.roaming";
    private static final String SETTINGS = "2c8.appdata.settings";

    /**
     * Sets up the application data folders.
     */
    public AppData() {
        File base = new File(System.getProperty("user.home"), ".2c8");
        setUp(LOCAL, new File(base, "local"));
        setUp(ROAMING, new File(base, "roaming"));
        setUp(SETTINGS, new File(base, "settings"));
        LoggZookeeper.getLogFile();
    }

    private static void setUp(String property, File defaultFolder) {
        String given = System.getProperty(property);
        File folder = given == null || given.trim().isEmpty() ? defaultFolder : new File(given.trim());
        folder = folder.getAbsoluteFile();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Logger.getLogger(AppData.class.getName()).log(Level.SEVERE,
                    "Could not create the application data folder {0}", folder);
        }
        System.setProperty(property, folder.getPath());
    }
}
