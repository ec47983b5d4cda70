/*
 * Lets the user pick a model export file and imports its models into the current workspace.
 * showImportDialog checks that a workspace is open and unlocked, shows a file chooser filtered to
 * the export extension, and stores the chosen folder under the same property the export uses, so
 * both dialogs open in the same place. The file is then read by ModelFileReader inside a WorkChain
 * while the shell shows busy. The result callback clears the busy state and shows either the
 * number of imported models or an error message, with a file that is not an export reported apart
 * from other failures.
 */
package se.pelrabex.mt.imp;

import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.language.Babel;

import java.awt.Frame;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.importservice.ImportConfig;
import se.pelrabex.extensions.importservice.ImportService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.exp.ExportServiceImpl;
import se.pelrabex.mt.exp.ModelFileWriter;
import se.pelrabex.mt.tools.concurrent.WorkChain;

/**
 * Imports the models of a model export file into the open workspace.
 */
public class ImportServiceImpl implements ImportService {

    private static final Logger LOG = Logger.getLogger(ImportServiceImpl.class.getName());
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    @Override
    public String getTitle() {
        return langBundle.getString("ModelImport.title");
    }

    @Override
    public ImportConfig createConfig() {
        // An empty anonymous config is enough because this import has no options and
        // showImportDialog never reads its config argument.
        return new ImportConfig() {
        };
    }

    /**
     * Asks for the file, then reads it into the workspace in the background;
     * a file that is not a model export is refused with a message.
     */
    @Override
    public void showImportDialog(Frame parent, ImportConfig config) {
        MTStore store = ExtensionFramework.getStore();
        // Without an open workspace there is nowhere to put the models, and a locked one cannot
        // take changes; the beep is the only feedback in either case.
        if (store.getCurrentWorkspace() == null || store.getCurrentWorkspace().isLocked()) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        JFileChooser chooser = new JFileChooser(
                ApplicationProperties.getProperty(ExportServiceImpl.DIRECTORY_PROPERTY));
        chooser.setDialogTitle(langBundle.getString("ModelImport.dialogTitle"));
        chooser.setFileFilter(new FileNameExtensionFilter(langBundle.getString("ModelExport.fileType"),
                ModelFileWriter.EXTENSION));
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        // The folder is stored before reading starts, so the next import or export opens there
        // even if this import fails.
        ApplicationProperties.setProperty(ExportServiceImpl.DIRECTORY_PROPERTY, file.getParent());
        // Busy is set here and cleared first thing in the send callback, which receives both the
        // success and the failure outcome, so the shell is not left busy.
        Application.getShell().ifPresent(shell -> shell.setBusy(true));
        WorkChain.start().make(() -> {
            // Try-with-resources closes the stream whether read returns or throws; anything thrown
            // inside make reaches the callback as err.
            try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                return ModelFileReader.read(in, store);
            }
        }).send((List<MTCompleteModel> models, Optional<Throwable> err) -> {
            Application.getShell().ifPresent(shell -> shell.setBusy(false));
            // ModelFileReader reports an unreadable or non-export file as IOException, so that
            // case is logged at INFO and shown as "not an export". Any other error, such as
            // MTRemoteChangeException from the store, is logged as SEVERE and shown as a failed
            // import.
            if (err.isPresent() && err.get() instanceof IOException) {
                LOG.log(Level.INFO, "Refused to import " + file, err.get());
                JOptionPane.showMessageDialog(parent,
                        String.format(langBundle.getString("ModelImport.notAnExport"), file.getName()),
                        langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            } else if (err.isPresent()) {
                LOG.log(Level.SEVERE, "Could not import " + file, err.get());
                JOptionPane.showMessageDialog(parent,
                        String.format(langBundle.getString("ModelImport.failed"), file.getName()),
                        langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            } else {
                // On success, models holds the models that were created, so the count shown equals
                // the number of model elements in the file.
                JOptionPane.showMessageDialog(parent,
                        String.format(langBundle.getString("ModelImport.done"), models.size()),
                        langBundle.getString("ModelImport.dialogTitle"), JOptionPane.INFORMATION_MESSAGE);
            }
        }).done();
    }
}
