/*
 * Starts the application and an update site server on a temporary folder, and points the plugin
 * update server preference at that site. Before each test all extension jars are removed from the
 * site and the extension folder; once no plugins remain installed, three example jars are
 * published again. Tests drive ExtensionManager, AutoExtensionUpdater and the GUI models, then
 * poll with await until installed bundles reach the expected version and state. Shared helpers
 * find extensions by name, wait for conditions and search Swing components.
 */
package se.pelrabex.extender.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.update.gui.ExtensionUpdatePanel;
import se.pelrabex.extender.update.gui.InstalledExtensionTableModel;
import se.pelrabex.extensions.configuration.ConfigurationPanel;
import se.pelrabex.extensions.configuration.ConfigurationStore;
import se.pelrabex.mt.TestApplication;
import updatesite.UpdateSiteServer;

/**
 * Extensions installed, updated and uninstalled from an update site, as the
 * extension manager does it: the example bundles of target/extensions are
 * served by the update site replacement, and the file install bundle starts
 * what lands in the extension folder.
 */
public class ExtensionManagerTest {

    /**
     * Resolved against the working directory the tests run in.
     */
    private static final Path EXAMPLES = Paths.get("../extensions");
    private static final String GREETING = "Greeting";
    private static final String GREETING_1 = "example-greeting-1.0.0.jar";
    private static final String GREETING_2 = "example-greeting-2.0.0.jar";

    /**
     * Shared application data, since the application is started only once for all tests.
     */
    @ClassRule
    public static TemporaryFolder appData = new TemporaryFolder();

    /**
     * The folder the update site serves; publish copies jars into it.
     */
    @ClassRule
    public static TemporaryFolder site = new TemporaryFolder();

    private static UpdateSiteServer server;
    private static String updateXml;
    private static File ext;

    @BeforeClass
    public static void startApplication() throws Exception {
        TestApplication.start(appData.getRoot());
        // Port 0 is passed, and the URL is built from the port the server then reports.
        server = new UpdateSiteServer(0, site.getRoot().toPath());
        updateXml = "http://localhost:" + server.getPort() + "/update.xml";
        ApplicationProfileDudemeister.instance().setPluginUpdateServer(updateXml);
        // Read after TestApplication.start, from the "2c8.ext" property that names the extension
        // folder.
        ext = new File(System.getProperty("2c8.ext"));
    }

    @AfterClass
    public static void stop() {
        server.stop();
        // The server is stopped before the framework is closed.
        ExtensionFramework.close();
    }

    @Before
    public void uninstallAll() throws Exception {
        for (File file : site.getRoot().listFiles()) {
            file.delete();
        }
        for (File file : ext.listFiles((dir, name) -> name.endsWith(".jar"))) {
            file.delete();
        }
        // Deleting jars only removes the files; the wait lets the installed plugin list empty
        // before anything is published again.
        await(() -> ExtensionFramework.getInstalledPlugins().isEmpty());
        publish(GREETING_1, GREETING_2, "example-licensed-1.0.0.jar");
    }

    @Test
    public void installsTheChosenVersionAndListsItAsInstalled() throws Exception {
        ExtensionManager manager = new ExtensionManager(updateXml);
        Extension greeting = known(manager, GREETING);
        // The extension's current version is the newest published one, 2.0.0, while
        // getVersions().get(0) is the first release.
        assertEquals("2.0.0", greeting.getVersion().getVersionNumber());
        assertEquals("First release.", greeting.getVersions().get(0).getUpdateInfo());

        greeting.setVersion(greeting.getVersions().get(0));
        manager.installExtension(greeting, new AutoExtensionUpdater());

        Bundle bundle = awaitBundle("1.0.0");
        assertEquals(Bundle.ACTIVE, bundle.getState());
        InstalledExtensionTableModel installed = new InstalledExtensionTableModel(manager);
        // The table fills in asynchronously, so it is polled on the event thread until its first
        // cell holds an Extension.
        await(() -> TestApplication.onEdt(() -> installed.getValueAt(0, 0) instanceof Extension));
        assertEquals(GREETING, TestApplication.onEdt(() -> ((Extension) installed.getValueAt(0, 0)).getName()));
    }

    @Test
    public void checksForTheNewerVersionAndUpdatesToIt() throws Exception {
        // With 2.0.0 removed from the site only 1.0.0 is known, so that is what gets installed and
        // no update is found at first.
        Files.delete(site.getRoot().toPath().resolve(GREETING_2));
        new ExtensionManager(updateXml).installExtension(known(new ExtensionManager(updateXml), GREETING),
                new AutoExtensionUpdater());
        awaitBundle("1.0.0");
        assertTrue(new AutoExtensionUpdater().check().isEmpty());

        publish(GREETING_2);
        List<ExtensionManager.UpdateInfo> found = new AutoExtensionUpdater().check();
        assertEquals(1, found.size());
        assertEquals("2.0.0", found.get(0).getVersion().getVersionNumber());

        // an update whose download fails keeps the installed version
        ExtensionManager manager = new ExtensionManager(updateXml);
        // The newer extension is looked up while 2.0.0 is still on the site; its jar is deleted
        // only afterwards, so the download in updateExtension fails.
        Extension newer = manager.findCompatible(awaitBundle("1.0.0"));
        Files.delete(site.getRoot().toPath().resolve(GREETING_2));
        try {
            manager.updateExtension(awaitBundle("1.0.0"), newer, new AutoExtensionUpdater());
            fail("the update was not refused");
        } catch (ExtensionManagerException expected) {
            // After the refused update the extension folder still holds one jar, the installed
            // 1.0.0.
            assertEquals(1, ext.list((dir, name) -> name.endsWith(".jar")).length);
        }
        // The 1.0.0 bundle must still be active before 2.0.0 is republished for the real update.
        awaitBundle("1.0.0");
        publish(GREETING_2);

        // The extension found by the earlier check is passed, so the update uses what check
        // reported.
        List<Bundle> updated = new AutoExtensionUpdater().update(Collections.singletonList(found.get(0).getExtension()));
        assertEquals(1, updated.size());
        awaitBundle("2.0.0");
    }

    @Test
    public void uninstallsAnExtension() throws Exception {
        ExtensionManager manager = new ExtensionManager(updateXml);
        manager.installExtension(known(manager, GREETING), new AutoExtensionUpdater());
        awaitBundle("2.0.0");

        InstalledExtensionTableModel installed = new InstalledExtensionTableModel(manager);
        // The row's extension is looked up by name again and removed through the table model, as
        // the GUI does.
        installed.uninstall(known(manager, GREETING));

        await(() -> ExtensionFramework.getInstalledPlugins().isEmpty());
        assertFalse(new File(ext, GREETING + ".jar").exists());
    }

    @Test
    public void refusesALicensedExtensionUnderTheDemoLicence() throws Exception {
        ExtensionManager manager = new ExtensionManager(updateXml);
        Extension licensed = known(manager, "Licensed reports");
        assertTrue(licensed.isLicenseRequired());
        // The demo licence refuses an extension that needs a licence, while the free Greeting is
        // allowed.
        assertFalse(manager.canInstall(licensed));
        assertTrue(manager.canInstall(known(manager, GREETING)));
    }

    @Test
    public void theSettingsPanelOfAnExtensionStoresItsConfiguration() throws Exception {
        ExtensionManager manager = new ExtensionManager(updateXml);
        manager.installExtension(known(manager, GREETING), new AutoExtensionUpdater());
        awaitBundle("2.0.0");
        InstalledExtensionTableModel installed = new InstalledExtensionTableModel(manager);
        // The Greeting extension supplies a settings panel, which the table model finds.
        ConfigurationPanel settings = installed.findConfigurationPanel(known(manager, GREETING));

        TestApplication.onEdt(() -> {
            // The first text field and the button whose text is Save are found by a depth-first
            // search of the panel.
            Container panel = (Container) settings.getPanel(new JDialog());
            ((JTextField) find(panel, JTextField.class, null)).setText("Hello");
            ((AbstractButton) find(panel, AbstractButton.class, "Save")).doClick();
            return null;
        });

        ConfigurationStore store = ExtensionFramework.getService(ConfigurationStore.class);
        // The saved text is kept under the key "greeting" in the configuration named after the
        // extension.
        assertEquals("Hello", store.getConfiguration("se.pelrabex.mt.testext.greeting").getAll().get("greeting"));
        // A new panel from the same settings shows the stored text, so the panel reads the
        // configuration rather than keeping its own copy.
        JTextField reopened = TestApplication.onEdt(() ->
                (JTextField) find((Container) settings.getPanel(new JDialog()), JTextField.class, null));
        assertEquals("Hello", reopened.getText());
    }

    @Test
    public void resetGoesBackToTheDefaultUpdateServer() throws Exception {
        // Any address other than the default works here; the reset must replace it.
        String other = "https://localhost:8443/update.xml";
        ApplicationProfileDudemeister.instance().setPluginUpdateServer(other);
        try {
            TestApplication.onEdt(() -> {
                ExtensionUpdatePanel panel = new ExtensionUpdatePanel();
                ((AbstractButton) find(panel, AbstractButton.class,
                        Babel.getInstance().getLanguageBundle().getString("Reset_to_default"))).doClick();
                // The reset only takes effect in the preference once the panel is saved.
                panel.save();
                return null;
            });
            assertEquals(ApplicationProfileDudemeister.instance().getDefault(ApplicationPreference.PluginUpdateServer),
                    ApplicationProfileDudemeister.instance().getPluginUpdateServer());
        } finally {
            // Restored in finally, so the later tests still reach the local site even if the
            // assertion fails.
            ApplicationProfileDudemeister.instance().setPluginUpdateServer(updateXml);
        }
    }

    @Test
    public void complianceCheckFindsAnExtensionWrittenForAnotherVersionOfTheProgram() throws Exception {
        // The jar holds only a manifest: a bundle that imports the store package for versions from
        // 2.0 up to but not including 3.0.
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", "old.extension");
        main.putValue("Bundle-Version", "1.0.0");
        main.putValue("Import-Package", "se.pelrabex.extensions.store;version=\"[2.0,3.0)\"");
        new JarOutputStream(new FileOutputStream(new File(ext, "old.jar")), manifest).close();
        // Writing the jar into the extension folder is enough for it to be installed, since the
        // extension folder was emptied before the test.
        await(() -> ExtensionFramework.getInstalledPlugins().size() == 1);

        // checkAll returns the installed bundles it finds out of date, here only the one written
        // above.
        List<Bundle> outOfDate = new ExtensionComplianceChecker().checkAll();
        assertEquals(1, outOfDate.size());
        assertEquals("old.extension", outOfDate.get(0).getSymbolicName());
    }

    @Test
    public void versionsAreOrderedByTheirNumbers() {
        Extension.Version nine = version("1.9");
        // Parts compare as numbers, so 1.9 is below 1.10; a missing part counts as zero, making
        // 1.0 and 1.0.0 equal.
        assertTrue(nine.compareTo(version("1.10")) < 0);
        assertTrue(version("2").compareTo(nine) > 0);
        assertEquals(0, version("1.0").compareTo(version("1.0.0")));
    }

    private static Extension.Version version(String number) {
        // Only the version number matters here; the other constructor arguments are fixed.
        return new Extension("id", "name", false, true, number, true).getVersion();
    }

    private static void publish(String... jars) throws Exception {
        for (String jar : jars) {
            // REPLACE_EXISTING lets a jar be published again after it was deleted from or already
            // copied to the site.
            Files.copy(EXAMPLES.resolve(jar), site.getRoot().toPath().resolve(jar), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Extension known(ExtensionManager manager, String name) throws Exception {
        // Only the compatible extensions on the site are searched; anything else fails the test
        // with an AssertionError.
        for (Extension extension : manager.getKnownCompatible()) {
            if (extension.getName().equals(name)) {
                return extension;
            }
        }
        throw new AssertionError(name + " is not on the update site");
    }

    private static Bundle awaitBundle(String version) throws Exception {
        // A one-element array carries the found bundle out of the lambda, since the lambda cannot
        // assign a local variable.
        Bundle[] found = new Bundle[1];
        await(() -> {
            for (Bundle bundle : ExtensionFramework.getInstalledPlugins()) {
                // A bundle counts only when both its version string and ACTIVE state match, so one
                // still starting is waited for.
                if (bundle.getVersion().toString().equals(version) && bundle.getState() == Bundle.ACTIVE) {
                    found[0] = bundle;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 200 milliseconds for up to 20 seconds; the condition is tested before each
        // wait, so a condition already true returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    /**
     * Depth-first search returning the first component of the type; a non-null text also requires
     * the component's button text to match, and null is returned when nothing matches.
     */
    private static Component find(Container container, Class<?> type, String text) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return child;
            }
            if (child instanceof Container) {
                Component found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
