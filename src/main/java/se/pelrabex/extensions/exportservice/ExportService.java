package se.pelrabex.extensions.exportservice;

import java.awt.Frame;

/**
 * Service exporting repository content; it is offered in the export menu.
 */
public interface ExportService {

    /**
     * @return the title of the export, shown in the menu
     */
    String getTitle();

    /**
     * @return new settings for an export
     */
    ExportConfig createConfig();

    /**
     * Lets the user set up and run an export.
     *
     * @param parent the owner of the dialog
     * @param config the settings to start from
     */
    void showExportDialog(Frame parent, ExportConfig config);
}
