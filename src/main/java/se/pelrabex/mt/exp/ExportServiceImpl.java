/*
 * Lets the user export models of the current workspace to one model export file, in two background
 * steps. showExportDialog queries the models by title on a WorkChain, then its callback shows a
 * checkbox list. export is also called directly for a single model by the current-model export. It
 * asks for a target file, then loads and writes the models on a WorkChain. The folder of the last
 * chosen file is kept in an application property, so the next file chooser opens there.
 */
package se.pelrabex.mt.exp;

import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.language.Babel;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.exportservice.ExportConfig;
import se.pelrabex.extensions.exportservice.ExportService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Exports the models the user chooses among those of the current workspace
 * to one model export file.
 */
public class ExportServiceImpl implements ExportService {

    private static final Logger LOG = Logger.getLogger(ExportServiceImpl.class.getName());
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /** The application property holding the folder of the last export or import. */
    public static final String DIRECTORY_PROPERTY = "export.model.directory";

    @Override
    public String getTitle() {
        return langBundle.getString("ModelExport.title");
    }

    @Override
    public ExportConfig createConfig() {
        // The config carries no settings; showExportDialog never reads it.
        return new ExportConfig() {
        };
    }

    /**
     * Lists the models in the background, lets the user check the ones to
     * export, then asks for the file.
     */
    @Override
    public void showExportDialog(Frame parent, ExportConfig config) {
        MTStore store = ExtensionFramework.getStore();
        // Without a current workspace nothing can be listed, so the user only hears a beep.
        if (store.getCurrentWorkspace() == null) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        // The list order matters: chooseModels maps checkbox i back to models.get(i).
        WorkChain.start().make(() -> store.getCurrentWorkspace().createQuery().models()
                .selectAll()
                .sort(MTQuery.SortColumn.TITLE, true, store.getCurrentLanguage(), Locale.getDefault())
                .execute()
                .getHeaderIterator(MTModelHeader.class).stream()
                .collect(Collectors.toList()))
                .send((List<MTModelHeader> models, Optional<Throwable> err) -> {
                    // A failed query is only logged; the user sees no dialog.
                    if (err.isPresent()) {
                        LOG.log(Level.SEVERE, "Could not list the models", err.get());
                        return;
                    }
                    List<MTModelHeader> chosen = chooseModels(parent, models);
                    // The list is empty when the dialog was cancelled or closed, and then no file
                    // chooser appears.
                    if (!chosen.isEmpty()) {
                        // The repository title becomes the suggested file name.
                        export(parent, chosen, store.getCurrentRepository().getTitle());
                    }
                })
                .done();
    }

    /**
     * @return the models the user checked, or none if the dialog was
     * cancelled
     */
    private static List<MTModelHeader> chooseModels(Frame parent, List<MTModelHeader> models) {
        UIDialog dialog = new UIDialog(parent, true);
        dialog.setTitle(langBundle.getString("ModelExport.dialogTitle"));
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Only the OK action fills this list. Cancel and closing the window leave it empty, which
        // the caller treats as no export.
        List<MTModelHeader> chosen = new ArrayList<>();
        List<JCheckBox> boxes = new ArrayList<>();
        Action ok = new AbstractAction(langBundle.getString("Ok")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Boxes and models are parallel lists, because each box is added in the same loop
                // order as its model.
                for (int i = 0; i < boxes.size(); i++) {
                    if (boxes.get(i).isSelected()) {
                        chosen.add(models.get(i));
                    }
                }
                dialog.dispose();
            }
        };
        // OK is disabled until a box is checked. Each box's item listener checks all boxes again,
        // so unchecking the last one disables OK. An empty model list never enables it.
        ok.setEnabled(false);
        Action cancel = new AbstractAction(langBundle.getString("Cancel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        };

        JPanel list = new JPanel(new MigLayout("insets 0, gap 0, wrap 1"));
        for (MTModelHeader model : models) {
            JCheckBox box = new JCheckBox(model.getTitle());
            // The listener reads boxes when it fires, which is after the loop has added every box.
            box.addItemListener(e -> ok.setEnabled(boxes.stream().anyMatch(JCheckBox::isSelected)));
            boxes.add(box);
            list.add(box);
        }

        // The rows are the prompt, a growing scroll area, and the buttons after an unrelated gap.
        JPanel panel = new JPanel(new MigLayout("insets dialog, fill", "[grow, fill]", "[][grow, fill]unrel[]"));
        panel.add(new JLabel(langBundle.getString("ModelExport.chooseModels")), "wrap");
        JScrollPane scroll = new JScrollPane(list);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        panel.add(scroll, "wmin 300, hmin 100, hmax 400, wrap");
        JButton okButton = new JButton(ok);
        panel.add(okButton, "split 2, align right, growx 0, tag ok, sizegroup bttn");
        panel.add(new JButton(cancel), "growx 0, tag cancel, sizegroup bttn");
        dialog.setContentPane(panel);
        // Enter triggers OK, but a disabled default button does nothing.
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        // chosen is read only after setVisible returns, so it holds models only if OK ran by then.
        dialog.setVisible(true);
        return chosen;
    }

    /**
     * Asks for the file, then loads the models and writes them to it in the
     * background.
     *
     * @param parent the owner of the dialogs
     * @param models the models to export
     * @param name the suggested file name, without extension
     */
    static void export(Frame parent, List<MTModelHeader> models, String name) {
        FileNameExtensionFilter filter = new FileNameExtensionFilter(langBundle.getString("ModelExport.fileType"),
                ModelFileWriter.EXTENSION);
        // Opens in the remembered folder. If the property is unset, the null path makes
        // JFileChooser start in the user's default directory.
        JFileChooser chooser = new JFileChooser(ApplicationProperties.getProperty(DIRECTORY_PROPERTY));
        chooser.setDialogTitle(langBundle.getString("ModelExport.dialogTitle"));
        chooser.setFileFilter(filter);
        // Characters invalid in file names are stripped from the suggestion, and the export
        // extension is appended.
        chooser.setSelectedFile(new File(StringUtil.stripFileNameOfInvalidCharacters(name) + "."
                + ModelFileWriter.EXTENSION));
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File chosen = chooser.getSelectedFile();
        // The filter accepts every directory, so the directory check is needed. "models" becomes
        // "models.mtx" and "a.mtx" is kept. Choosing a directory "out" gives "out.mtx" beside it.
        File file = filter.accept(chosen) && !chosen.isDirectory() ? chosen
                : new File(chosen.getParentFile(), chosen.getName() + "." + ModelFileWriter.EXTENSION);
        // Any answer other than Yes, including closing the confirmation, cancels the export.
        if (file.exists() && JOptionPane.showConfirmDialog(parent,
                String.format(langBundle.getString("ModelExport.overwrite"), file.getName()),
                langBundle.getString("ModelExport.dialogTitle"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        // The folder is remembered before writing, so it is kept even if the export then fails.
        ApplicationProperties.setProperty(DIRECTORY_PROPERTY, file.getParent());
        // Busy is cleared in the callback on both success and failure.
        Application.getShell().ifPresent(shell -> shell.setBusy(true));
        // All models are loaded before the file is opened, so a load failure creates no file and
        // leaves an existing one untouched.
        WorkChain.start().make(() -> {
            List<MTCompleteModel> loaded = new ArrayList<>();
            for (MTModelHeader model : models) {
                loaded.add(model.load());
            }
            // The writer leaves the stream open; try-with-resources closes it even when writing
            // throws.
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                ModelFileWriter.write(loaded, out);
            }
            return file;
        }).send((File written, Optional<Throwable> err) -> {
            Application.getShell().ifPresent(shell -> shell.setBusy(false));
            if (err.isPresent()) {
                // Only failures are reported: they are logged with the cause and shown with the
                // file name. Success shows no message.
                LOG.log(Level.WARNING, "Could not export to " + file, err.get());
                JOptionPane.showMessageDialog(parent,
                        String.format(langBundle.getString("ModelExport.failed"), file.getName()),
                        langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
        }).done();
    }
}
