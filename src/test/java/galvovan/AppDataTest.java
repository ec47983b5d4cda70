/*
 * Checks that a warning logged right after AppData is constructed can be found in the file that
 * LoggZookeeper reports as the log file.
 */
package galvovan;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galvovan.logg.LoggZookeeper;

/**
 * The application data folders as the start sets them up.
 */
public class AppDataTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void logFileHoldsWhatWasLoggedBeforeItWasFirstAskedFor() throws Exception {
        // Each area gets its own new subfolder of the temporary folder, named after it, set as a
        // system property before AppData is constructed.
        for (String area : new String[]{"local", "roaming", "settings"}) {
            System.setProperty("2c8.appdata." + area, folder.newFolder(area).getPath());
        }
        new AppData();
        Logger.getLogger(AppDataTest.class.getName()).warning("Logged at the start");

        // The whole log becomes the assertion message, so a failure shows what was written
        // instead.
        String log = new String(Files.readAllBytes(LoggZookeeper.getLogFile()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("Logged at the start"));
    }
}
