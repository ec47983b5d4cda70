/*
 * Starts the application once for the class, with its data in a class-wide temporary folder, and
 * closes the extension framework after all tests. One test points the update check at a local
 * version check server started with 5.0.17 and expects the shell to get a notification titled "New
 * version available". The other checks how version strings are compared.
 */
package galvovan.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import galvovan.ApplicationProperties;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.mt.TestApplication;
import se.pelrabex.mt.gui.shellnotification.ShellNotificationStore;
import se.pelrabex.mt.osgi.ShellImpl;
import versioncheck.VersionCheckServer;

/**
 * The check for a newer version of the application, against the version check
 * replacement on this machine.
 */
public class UpdateCheckerTest {

    @ClassRule
    public static TemporaryFolder appData = new TemporaryFolder();

    private static ShellImpl shell;

    @BeforeClass
    public static void startApplication() throws Exception {
        shell = TestApplication.start(appData.getRoot());
    }

    @AfterClass
    public static void stop() {
        ExtensionFramework.close();
    }

    @Test
    public void newerVersionIsReported() throws Exception {
        HttpServer server = VersionCheckServer.start(0, "5.0.17", null);
        try {
            // The URL takes its port from the running server's address, not from a fixed number.
            ApplicationProperties.setProperty("updateCheckURL",
                    "http://localhost:" + server.getAddress().getPort() + "/version.properties");
            TestApplication.onEdt(() -> {
                UpdateChecker.runUpdateCheck(shell);
                return null;
            });
            // The notification store is read by reflection, with access checks turned off.
            Field field = ShellImpl.class.getDeclaredField("notificationStore");
            field.setAccessible(true);
            ShellNotificationStore store = (ShellNotificationStore) field.get(shell);
            // The notification may appear after runUpdateCheck returns, so the store is polled on
            // the event dispatch thread up to 100 times, 100 ms apart (about ten seconds). If it
            // stays empty, get(0) fails the test.
            for (int i = 0; i < 100 && TestApplication.onEdt(store::isEmpty); i++) {
                Thread.sleep(100);
            }
            assertEquals("New version available", TestApplication.onEdt(() -> store.getAll().get(0).getTitle()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void onlyTheNumbersOfVersionsAreCompared() {
        // The text after the numbers is ignored, so 5.0.17 against 5.0.16 comes down to 17 against
        // 16.
        assertTrue(UpdateChecker.compare("5.0.17", "5.0.16 Beta 2") > 0);
        // Parts are compared as numbers: 10 is greater than 9, although "10" sorts before "9" as
        // text.
        assertTrue(UpdateChecker.compare("5.10", "5.9.9") > 0);
        // A missing part counts as equal to zero, and the "RC 1" suffix is dropped, so the two
        // versions are equal.
        assertEquals(0, UpdateChecker.compare("5.0", "5.0.0 RC 1"));
    }
}
