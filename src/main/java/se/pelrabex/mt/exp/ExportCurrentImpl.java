package se.pelrabex.mt.exp;

import galvovan.language.Babel;

import java.awt.Frame;
import java.awt.Toolkit;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.swing.JComponent;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.exportservice.ExportConfig;
import se.pelrabex.extensions.exportservice.ExportService;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;

/**
 * Exports the model of the page shown in the binder to a model export file.
 */
public class ExportCurrentImpl implements ExportService {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    @Override
    public String getTitle() {
        return langBundle.getString("ModelExport.currentTitle");
    }

    @Override
    public ExportConfig createConfig() {
        return new ExportConfig() {
        };
    }

    /**
     * Asks for the file and writes the model to it; beeps when the page shown
     * is no model.
     */
    @Override
    public void showExportDialog(Frame parent, ExportConfig config) {
        MTModelHeader model = findCurrentModel();
        if (model == null) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        ExportServiceImpl.export(parent, Collections.singletonList(model), model.getTitle());
    }

    /**
     * @return the model of the page shown in the binder, or null if it shows
     * none
     */
    private static MTModelHeader findCurrentModel() {
        Binder binder = ExtensionFramework.getService(Binder.class);
        if (binder == null) {
            return null;
        }
        for (Page<?> page : binder.findAllPages()) {
            JComponent component = page.getComponent();
            if (component != null && component.isShowing()) {
                return page.getContent() instanceof MTModelHeader ? (MTModelHeader) page.getContent() : null;
            }
        }
        return null;
    }
}
