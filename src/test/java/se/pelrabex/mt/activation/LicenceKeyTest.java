/*
 * Tests that a licence key entered into the activation's configuration is refused. The key is
 * written through Configuration Admin under DemoActivation's PID, and the test then checks that
 * the Activation service still reports the demo licence and a different key.
 */
package se.pelrabex.mt.activation;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.cm.ConfigurationAdmin;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.mt.TestApplication;

/**
 * A licence key entered under Help is handed to the activation through its
 * configuration, as the licence dialog does; the activation refuses it.
 */
public class LicenceKeyTest {

    /**
     * Holds the local, roaming and settings folders of the one application that is started for all
     * tests of the class.
     */
    @ClassRule
    public static TemporaryFolder appData = new TemporaryFolder();

    @BeforeClass
    public static void startApplication() throws Exception {
        TestApplication.start(appData.getRoot());
    }

    @AfterClass
    public static void stopApplication() {
        ExtensionFramework.close();
    }

    @Test
    public void anEnteredKeyIsRefusedAndTheDemoLicenceStays() throws Exception {
        Hashtable<String, Object> props = new Hashtable<>();
        props.put(DemoActivation.LICENSE_KEY_PROPERTY, "ABCD-1234-EFGH");
        // A null location leaves the configuration unbound, so it goes to whichever bundle
        // registers a managed service under this PID.
        ExtensionFramework.getService(ConfigurationAdmin.class).getConfiguration(DemoActivation.PID, null).update(props);
        // Configuration Admin hands updates to managed services on its own thread, so the test
        // waits before reading the activation; a check made too early could pass without the key
        // ever having been seen.
        Thread.sleep(1000);

        Activation activation = ExtensionFramework.getService(Activation.class);
        assertTrue(activation.isDemoLicense());
        // A key that had been accepted would be returned here, so this check fails if it was
        // taken.
        assertNotEquals("ABCD-1234-EFGH", activation.getLicenseKey());
    }
}
