/*
 * An OSGi bundle activator: on start it fetches the ConfigurationStore service and registers
 * itself as a ConfigurationPanel. Its panel shows one text field, filled from the configuration
 * stored under CONFIGURATION. Save writes a new configuration holding only that text and disposes
 * the dialog that was passed to getPanel. start must run before getPanel, because store is set
 * only there.
 */
package se.pelrabex.mt.testext.greeting;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

import se.pelrabex.extensions.configuration.Configuration;
import se.pelrabex.extensions.configuration.ConfigurationPanel;
import se.pelrabex.extensions.configuration.ConfigurationStore;

/**
 * An example extension bundle, packed by the build into
 * target/extensions/greeting-*.jar for the extension manager to install from
 * an update site. Its settings panel keeps one greeting text in the
 * configuration store.
 */
public class GreetingActivator implements BundleActivator, ConfigurationPanel {

    /**
     * The name the greeting's configuration is stored under.
     */
    public static final String CONFIGURATION = "se.pelrabex.mt.testext.greeting";

    /**
     * The key of the greeting text in the configuration.
     */
    public static final String GREETING = "greeting";

    /**
     * This stays null until start runs.
     */
    private ConfigurationStore store;

    @Override
    public void start(BundleContext context) {
        // The store is looked up once, at start, so a store registered later is not picked up.
        ServiceReference<ConfigurationStore> reference = context.getServiceReference(ConfigurationStore.class);
        store = context.getService(reference);
        // The panel is registered only after store is set, so any getPanel call made through this
        // registration finds a store.
        context.registerService(ConfigurationPanel.class, this, null);
    }

    /**
     * This is empty because, when the bundle stops, OSGi itself unregisters the panel service and
     * releases the store the bundle got.
     */
    @Override
    public void stop(BundleContext context) {
    }

    @Override
    public String getTitle() {
        return "Greeting settings";
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public Component getPanel(JDialog owner) {
        Configuration stored = store.getConfiguration(CONFIGURATION);
        // With no stored configuration the field starts empty. A stored configuration without the
        // greeting key gives null, which the field also shows as empty.
        JTextField text = new JTextField(stored == null ? "" : (String) stored.getAll().get(GREETING), 20);
        text.setName(GREETING);
        JButton save = new JButton("Save");
        save.addActionListener(e -> {
            // A new empty configuration is filled instead of the stored one, so other keys from
            // the stored configuration are not written back here.
            Configuration config = store.createEmptyConfiguration(CONFIGURATION);
            config.getAll().put(GREETING, text.getText());
            store.addConfiguration(config);
            // Disposing the owner closes the settings dialog after every save.
            owner.dispose();
        });
        JPanel panel = new JPanel(new BorderLayout(6, 6));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(new JLabel("Greeting:"), BorderLayout.WEST);
        panel.add(text, BorderLayout.CENTER);
        panel.add(save, BorderLayout.SOUTH);
        return panel;
    }
}
