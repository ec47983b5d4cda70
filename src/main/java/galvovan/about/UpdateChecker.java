package galvovan.about;

import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.language.Babel;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.ShellNotificationHTML;
import se.pelrabex.mt.tools.URLS;

/**
 * Checks whether a newer version of the application is available. The
 * address asked is the application property {@code updateCheckURL}; it
 * answers in properties form with the newest {@code version} (e.g.
 * {@code 5.0.17}) and optionally the {@code url} of its download page. A
 * newer version is told to the user as a notification; when the address
 * can't be reached nothing is shown.
 */
public final class UpdateChecker {

    private static final Logger LOG = Logger.getLogger(UpdateChecker.class.getName());
    private static final String DEFAULT_URL = "http://localhost:8087/version.properties";
    private static final int TIMEOUT = 5000;

    private UpdateChecker() {
    }

    /**
     * Runs the check in the background.
     *
     * @param shell the shell that shows the notification
     */
    public static void runUpdateCheck(Shell shell) {
        String address = ApplicationProperties.getProperty("updateCheckURL", DEFAULT_URL);
        Thread checker = new Thread(() -> check(shell, address), "update check");
        checker.setDaemon(true);
        checker.start();
    }

    private static void check(Shell shell, String address) {
        Properties latest = new Properties();
        try {
            URLConnection connection = new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
                LOG.log(Level.FINE, "No update information at {0}", address);
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                latest.load(in);
            }
        } catch (IOException | IllegalArgumentException ex) {
            LOG.log(Level.FINE, "Could not check for a newer version at " + address, ex);
            return;
        }
        String version = latest.getProperty("version");
        if (version == null || compare(version.trim(), Application.getVersionName()) <= 0) {
            return;
        }
        ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
        ShellNotificationHTML message = ShellNotificationHTML.create()
                .paragraph(String.format(bundle.getString("UpdateChecker.message"), version.trim(),
                        Application.getVersionName()));
        String page = latest.getProperty("url");
        if (page != null && !page.trim().isEmpty()) {
            message = message.link(bundle.getString("UpdateChecker.download"), 0, id -> URLS.browse(page.trim()));
        }
        shell.addNotification(ShellNotification.newShellNotification(ShellNotification.Category.INFO,
                bundle.getString("UpdateChecker.title"), message, true, 0L));
    }

    /*
     * Compares the numbers of two version names, e.g. "5.0.17" and
     * "5.0.16 Beta 2"; what follows the numbers is not compared.
     */
    static int compare(String a, String b) {
        String[] x = a.split("[^0-9.]", 2)[0].split("\\.");
        String[] y = b.split("[^0-9.]", 2)[0].split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(number(x, i), number(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
