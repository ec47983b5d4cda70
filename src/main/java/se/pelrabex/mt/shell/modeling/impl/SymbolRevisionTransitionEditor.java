/*
 * Panel that prepares a revision of a symbol in the background and shows the outcome: first an
 * animated loader label, then either the list of affected models or a message. The caller builds
 * the panel and then calls load. Its consumer receives the MTRevisionOperation on the event thread
 * after the panel has been updated. If revision creation fails, the consumer is not called and the
 * error text replaces the loader.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Dimension;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class SymbolRevisionTransitionEditor extends JPanel {
    private final MTCompleteSymbol symbol;
    private final UIBarsLoadIcon loader;
    private final JLabel loadLabel;
    private final JList modelList;

    public SymbolRevisionTransitionEditor(MTCompleteSymbol s) {
        symbol = s;
        loader = new UIBarsLoadIcon(new Dimension(32, 32), 3);
        loadLabel = new JLabel(loader);
        modelList = new JList();
        init();
    }

    /**
     * Starts a new worker on each call. The consumer runs only on success, after show has filled
     * the panel.
     */
    public void load(Consumer<MTRevisionOperation> onLoad) {
        new SwingWorker<MTRevisionOperation, Object>() {
            @Override
            protected MTRevisionOperation doInBackground() throws Exception {
                // Runs off the event thread, because creating the revision may involve the store.
                return symbol.createRevision();
            }

            @Override
            protected void done() {
                try {
                    MTRevisionOperation op = get();
                    // show runs before the callback, so the panel already reflects the result when
                    // onLoad sees the operation.
                    show(op);
                    onLoad.accept(op);
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(SymbolRevisionTransitionEditor.class.getName()).log(Level.SEVERE, null, ex);
                    loadLabel.setIcon(null);
                    if (loader.isRunning()) {
                        loader.stop();
                    }
                    // ExecutionException wraps whatever createRevision threw, so the cause's
                    // message is shown. String.valueOf turns a null message into the text "null"
                    // instead of failing.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    loadLabel.setText(String.valueOf(cause.getLocalizedMessage()));
                }
            }

        }.execute();
    }

    private void init() {

        setLayout(new MigLayout("fill"));
        JLabel renderLabel = new JLabel();
        renderLabel.setOpaque(true);
        // Every setSelectionInterval call is replaced with (-1, -1), so that path never selects a
        // row and the list works as a read-only display.
        modelList.setSelectionModel(new DefaultListSelectionModel() {
            @Override
            public void setSelectionInterval(int index0, int index1) {
                super.setSelectionInterval(-1, -1);
            }
        });
        // One shared label renders every row. An MTModel shows its title and a 16-pixel icon
        // looked up by its type ID; any other value shows its toString text with no icon.
        modelList.setCellRenderer((list, value, index, isSelected, cellHasFocus) -> {
            String text;
            Icon icon;
            if (value instanceof MTModel) {
                MTModel m = (MTModel) value;
                text = m.getTitle();
                icon = new HiDpiIcon(URLS.createURL("icon:model/16/" + m.getTypeID()));
                renderLabel.setText(text);
                renderLabel.setIcon(icon);
            } else {
                renderLabel.setText(value.toString());
                renderLabel.setIcon(null);
            }
            return renderLabel;
        });

        JScrollPane scroller = new JScrollPane(modelList);
        add(loadLabel, "alignx center, wrap");
        add(scroller, "grow");
        // The loader keeps animating loadLabel until show or the failure path stops it.
        loader.start(new Component[]{loadLabel});
    }

    private void show(MTRevisionOperation op) {
        loadLabel.setIcon(null);
        // Switches to an 11-point font for the message text that replaces the loader.
        loadLabel.setFont(loadLabel.getFont().deriveFont(11f));
        if (loader.isRunning()) {
            loader.stop();
        }
        // Models are listed only when the operation holds its locks. Otherwise only the
        // missing-locks message appears and the list stays empty.
        if (op.hasLocks()) {
            DefaultListModel listModel = new DefaultListModel();
            op.getModels().stream().forEach((model) -> {
                listModel.addElement(model);
            });
            modelList.setModel(listModel);
            loadLabel.setText("<html><center>" + Babel.getInstance().getLanguageBundle().getString("symbol.revision.transition.editor.success") + "</center></html>");
        } else {
            loadLabel.setText("<html><center>" + Babel.getInstance().getLanguageBundle().getString("symbol.revision.transition.editor.missing.locks") + "</center></html>");
        }
    }
}
