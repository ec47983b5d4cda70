package se.pelrabex.extensions.ui;

import java.util.Collection;

import javax.swing.JMenuItem;

/**
 * Service that adds items to the Help menu.
 */
public interface HelpActionProvider {

    /**
     * @return the items to add to the Help menu
     */
    Collection<JMenuItem> getHelpItems();
}
