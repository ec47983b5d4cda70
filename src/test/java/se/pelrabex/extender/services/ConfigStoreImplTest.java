/*
 * Starts an embedded Felix framework for each test with a ConfigStoreImpl as a system bundle
 * activator, after pointing the "2c8.ext" property at a temporary folder. The test looks up the
 * ConfigurationStore service, registers a listener that records updates, adds a configuration, and
 * checks the listener call, the file written into that folder and the reloaded value. It then
 * removes the configuration and checks that the file and the lookup are both gone.
 */
package se.pelrabex.extender.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

import se.pelrabex.extensions.configuration.Configuration;
import se.pelrabex.extensions.configuration.ConfigurationListener;
import se.pelrabex.extensions.configuration.ConfigurationStore;

/**
 * The extension configuration store, started as a system bundle activator the
 * way the extension framework starts it.
 */
public class ConfigStoreImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Felix felix;
    private File extDir;

    @Before
    public void startFramework() throws Exception {
        extDir = new File(folder.getRoot(), "ext");
        // The property is set before the framework starts; the file checks below expect the store
        // to write into extDir.
        System.setProperty("2c8.ext", extDir.getAbsolutePath());
        List<Object> activators = new ArrayList<>();
        activators.add(new ConfigStoreImpl());
        Map<String, Object> properties = new HashMap<>();
        // The bundle cache lives in the temporary folder, so each test starts with an empty cache.
        properties.put(Constants.FRAMEWORK_STORAGE, new File(folder.getRoot(), "cache").getAbsolutePath());
        // Felix starts the objects in this list together with the system bundle, which is how
        // ConfigStoreImpl gets started and registers its service.
        properties.put("felix.systembundle.activators", activators);
        felix = new Felix(properties);
        felix.start();
    }

    @After
    public void stopFramework() throws Exception {
        felix.stop();
        // Waits up to ten seconds for the framework to finish stopping before the temporary folder
        // is removed.
        felix.waitForStop(10000);
    }

    @Test
    public void savedConfigurationIsReloadedAndReportedToListeners() {
        BundleContext context = felix.getBundleContext();
        ConfigurationStore store = context.getService(context.getServiceReference(ConfigurationStore.class));
        List<Configuration> updates = new ArrayList<>();
        // Every configuration the store reports is appended to updates through this method
        // reference.
        context.registerService(ConfigurationListener.class, updates::add, null);

        Configuration config = store.createEmptyConfiguration("se.example.Settings");
        config.getAll().put("width", 640);
        store.addConfiguration(config);

        // The count is checked right after addConfiguration, so the listener has to be called
        // during that call.
        assertEquals(1, updates.size());
        assertSame(config, updates.get(0));
        // The configuration's name plus .ext is the file name under extDir.
        assertTrue(new File(extDir, "se.example.Settings.ext").isFile());
        Configuration reloaded = store.getConfiguration("se.example.Settings");
        assertEquals("se.example.Settings", reloaded.getConfigurationName());
        assertEquals(640, reloaded.getAll().get("width"));

        // removeConfiguration returns the removed configuration, still holding its values.
        assertEquals(640, store.removeConfiguration("se.example.Settings").getAll().get("width"));
        assertFalse(new File(extDir, "se.example.Settings.ext").exists());
        assertNull(store.getConfiguration("se.example.Settings"));
    }
}
