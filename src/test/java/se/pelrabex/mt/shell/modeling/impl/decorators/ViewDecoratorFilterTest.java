/*
 * Two ViewDecoratorFilter objects act as two model pages sharing one setting. Switching a
 * decorator off in one is seen by the other and fires the other's listeners exactly once. The
 * choice is then written to application.properties as the decorator's UUID. Switching it back on
 * in the second filter shows up in the first.
 */
package se.pelrabex.mt.shell.modeling.impl.decorators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import galvovan.ApplicationProperties;

/**
 * Switching a view decorator off on one model page switches it off on every
 * page, and the choice is kept in the application settings.
 */
public class ViewDecoratorFilterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void decoratorSwitchedOffOnOnePageIsOffOnAllAndKept() throws Exception {
        // Must be set before createProperties, so the settings file is written into the test's
        // temporary folder.
        System.setProperty("2c8.appdata.settings", folder.getRoot().getAbsolutePath());
        ApplicationProperties.createProperties();
        ViewDecorator decorator = decorator(UUID.randomUUID());
        ViewDecoratorFilter page = new ViewDecoratorFilter();
        ViewDecoratorFilter otherPage = new ViewDecoratorFilter();
        AtomicInteger changes = new AtomicInteger();
        otherPage.addChangeListener(e -> changes.incrementAndGet());

        page.setEnabled(decorator, false);

        assertFalse(otherPage.isEnabled(decorator));
        // One change event reaches the other page for the single switch.
        assertEquals(1, changes.get());
        ApplicationProperties.storeProperties();
        Properties stored = new Properties();
        try (FileInputStream in = new FileInputStream(new File(folder.getRoot(), "application.properties"))) {
            stored.load(in);
        }
        // With one decorator off, the property holds just its UUID string.
        assertEquals(decorator.getUUID().toString(), stored.getProperty("deactivatedDecorators"));

        otherPage.setEnabled(decorator, true);
        assertTrue(page.isEnabled(decorator));
        page.dispose();
        otherPage.dispose();
    }

    private static ViewDecorator decorator(UUID uuid) {
        // The proxy answers getUUID with the given UUID and returns null for every other method.
        return (ViewDecorator) Proxy.newProxyInstance(ViewDecorator.class.getClassLoader(),
                new Class<?>[]{ViewDecorator.class}, (proxy, method, args) -> "getUUID".equals(method.getName()) ? uuid : null);
    }
}
