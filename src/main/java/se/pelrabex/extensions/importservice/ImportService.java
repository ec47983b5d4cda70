package se.pelrabex.extensions.importservice;

import java.awt.Frame;

/**
 * Service importing content into the repository; it is offered in the import
 * menu.
 */
public interface ImportService {

    /**
     * @return the title of the import, shown in the menu
     */
    String getTitle();

    /**
     * @return new settings for an import
     */
    ImportConfig createConfig();

    /**
     * Lets the user set up and run an import.
     *
     * @param parent the owner of the dialog
     * @param config the settings to start from
     */
    void showImportDialog(Frame parent, ImportConfig config);
}
