package se.pelrabex.extensions.configuration;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JDialog;

/**
 * Service giving the settings panel of an extension. An extension bundle
 * registers at most one; the extension manager shows it in a dialog.
 */
public interface ConfigurationPanel {

    /**
     * @return the title of the settings dialog
     */
    String getTitle();

    /**
     * @return the icon of the settings dialog, or null for none
     */
    Icon getIcon();

    /**
     * @param owner the dialog the panel is shown in
     * @return the settings panel
     */
    Component getPanel(JDialog owner);
}
