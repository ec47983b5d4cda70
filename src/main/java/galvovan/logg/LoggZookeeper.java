package galvovan.logg;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Keeps the application's log file. The first call to {@link #getLogFile()}
 * starts writing everything logged through {@code java.util.logging} to the
 * file {@value #FILE_NAME} in the local application data folder (the system
 * property {@code 2c8.appdata.local}, or the temporary folder when that is not
 * set). The file is started anew on each run of the application.
 */
public final class LoggZookeeper {

    private static final String FILE_NAME = "2c8.log";

    /** The largest size the log file grows to, in bytes. */
    private static final int LIMIT = 10 * 1024 * 1024;

    private static Path logFile;

    private LoggZookeeper() {
    }

    /**
     * Returns the log file, starting the logging to it on the first call. The
     * file may not exist if it could not be created.
     *
     * @return the path of the log file
     */
    public static synchronized Path getLogFile() {
        if (logFile == null) {
            String local = System.getProperty("2c8.appdata.local");
            Path folder = Paths.get(local != null ? local : System.getProperty("java.io.tmpdir"));
            logFile = folder.resolve(FILE_NAME);
            try {
                Files.createDirectories(folder);
                FileHandler handler = new FileHandler(logFile.toString(), LIMIT, 1, false);
                handler.setFormatter(new SimpleFormatter());
                handler.setEncoding("UTF-8");
                handler.setLevel(Level.ALL);
                Logger.getLogger("").addHandler(handler);
            } catch (IOException | SecurityException ex) {
                Logger.getLogger(LoggZookeeper.class.getName()).log(Level.WARNING,
                        "Could not open the log file " + logFile, ex);
            }
        }
        return logFile;
    }
}
