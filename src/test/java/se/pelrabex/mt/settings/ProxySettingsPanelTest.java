/*
 * Tests start the application once against a temporary data folder and build the proxy tab on the
 * event dispatch thread. Its four text fields are filled in the order host, port, user name and
 * password. After a save, the panel must flag a restart, a fresh ApplicationProfileProxySettings
 * must read every value back, and the host must be written to settings/application.properties
 * under the data folder. The port test shows that vetoSave refuses a port that is not a number but
 * lets an empty port through.
 */
package se.pelrabex.mt.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galvovan.ApplicationProfileProxySettings;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.mt.TestApplication;
import se.pelrabex.mt.settings.ApplicationSettingsDialog.ProxySettingsPanel;

/**
 * The proxy tab of the options dialog, and the proxy settings the application
 * sets up from what it saved.
 */
public class ProxySettingsPanelTest {

    /**
     * One folder is shared by both tests as the application's data root, so the properties file
     * read back in the first test lies under it.
     */
    @ClassRule
    public static TemporaryFolder appData = new TemporaryFolder();

    @BeforeClass
    public static void startApplication() throws Exception {
        // Starting the application must come before any panel is built, because each test
        // constructs the panel and its dialog inside the started application.
        TestApplication.start(appData.getRoot());
    }

    @AfterClass
    public static void stop() {
        ExtensionFramework.close();
    }

    @Test
    public void savedProxyIsKept() throws Exception {
        ProxySettingsPanel panel = TestApplication.onEdt(() -> {
            ProxySettingsPanel p = new ProxySettingsPanel(new ApplicationSettingsDialog(null));
            // The index of each value is the index of the field it goes into: 0 host, 1 port, 2
            // user name, 3 password.
            String[] values = {"proxy.example", "3128", "anna", "secret"};
            for (int i = 0; i < values.length; i++) {
                p.fields[i].setText(values[i]);
            }
            // Save is only called after the veto check has passed, as the dialog would do.
            assertFalse(p.vetoSave());
            p.save();
            return p;
        });
        assertTrue(panel.isRestartRequired());
        // A newly created settings object reads back what save stored, so these checks cover the
        // persisted values rather than the panel's own state.
        ApplicationProfileProxySettings settings = new ApplicationProfileProxySettings();
        assertEquals("proxy.example", settings.getHost());
        assertEquals(3128, settings.getPort());
        assertEquals("anna", settings.getUserName());
        assertArrayEquals("secret".toCharArray(), settings.getPassword());
        Properties stored = new Properties();
        try (InputStream in = new FileInputStream(new File(appData.getRoot(), "settings/application.properties"))) {
            stored.load(in);
        }
        assertEquals("proxy.example", stored.getProperty("proxyHost"));
    }

    @Test
    public void portMustBeANumber() throws Exception {
        TestApplication.onEdt(() -> {
            ProxySettingsPanel p = new ProxySettingsPanel(new ApplicationSettingsDialog(null));
            // Field 1 is the port, and one letter among its digits is enough for a veto.
            p.fields[1].setText("31x8");
            assertTrue(p.vetoSave());
            // An empty port counts as valid input, so no veto is raised.
            p.fields[1].setText("");
            assertFalse(p.vetoSave());
            return null;
        });
    }
}
