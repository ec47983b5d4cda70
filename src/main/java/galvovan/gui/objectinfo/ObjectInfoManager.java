/*
 * Keeps one lazily created pane that shows the title and type of the current selection. init
 * registers the selection listener service and the store listeners once. Every selection event is
 * moved onto the event dispatch thread and passed to show. Symbol and model changes redisplay the
 * last shown selection through showAgain. show switches the pane between the "no model" label and
 * the three rows, then fills the rows from the selection.
 */
package galvovan.gui.objectinfo;

import galvovan.language.Babel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolStoreAdapter;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.extensions.ui.modeling.SelectionListener;

/**
 * Keeps the object information pane of the main window: the title and type of
 * the model shown in the selected page and of the objects selected in it. It
 * follows the selection as a {@link SelectionListener} service, and shows it
 * again when a model or symbol is saved.
 */
public class ObjectInfoManager {

    /**
     * Created on the first call to instance(), which holds the class lock so that only one pane is
     * ever built.
     */
    private static ObjectInfoManager instance;

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final JPanel panel = new JPanel(new GridBagLayout());
    private final JLabel empty = new JLabel();
    private final JLabel modelValue = new JLabel();
    private final JLabel titleValue = new JLabel();
    private final JLabel typeValue = new JLabel();
    private final JPanel rows = new JPanel(new GridBagLayout());

    private ServiceRegistration registration;
    /**
     * The selection last passed to show, null included. showAgain reads it when it runs, so it
     * redisplays whatever selection is current by then.
     */
    private Selection shown;

    private ObjectInfoManager() {
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        addRow(0, langBundle.getString("Model"), modelValue);
        addRow(1, langBundle.getString("Title"), titleValue);
        addRow(2, langBundle.getString("ObjectInfoManager.type"), typeValue);

        // Column 0 of the pane holds the empty label and the rows panel, stacked in that order;
        // only one of the two is visible at a time.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        panel.add(empty, c);
        panel.add(rows, c);
        // The last, blank label takes all spare height, so the visible content stays at the top
        // instead of being centred.
        c.weighty = 1;
        panel.add(new JLabel(), c);
        // Until a selection arrives, the pane shows the "no model" text.
        show(null);
    }

    public static synchronized ObjectInfoManager instance() {
        if (instance == null) {
            instance = new ObjectInfoManager();
        }
        return instance;
    }

    /**
     * Sizes the pane like the other panes beside the binder and starts
     * following the selection.
     *
     * @param treeSize the preferred size of the panes
     */
    public void init(Dimension treeSize) {
        panel.setPreferredSize(treeSize);
        // Later calls to init only resize the pane, because registration is set on the first call;
        // this keeps the listeners from being added twice.
        if (registration == null) {
            // Selection events may come from any thread, but the labels are Swing components and
            // are changed only on the event dispatch thread.
            SelectionListener listener = selection -> {
                if (SwingUtilities.isEventDispatchThread()) {
                    show(selection);
                } else {
                    SwingUtilities.invokeLater(() -> show(selection));
                }
            };
            registration = ExtensionFramework.registerService(SelectionListener.class.getName(), listener, null);
            MTStore store = ExtensionFramework.getStore();
            store.getSymbolStore().addMTSymbolStoreListener(new MTSymbolStoreAdapter() {
                @Override
                public void symbolChanged(MTSymbol symbol, SymbolChangeEvent event) {
                    showAgain();
                }
            });
            store.getModelStore().addMTModelStoreListener(new MTModelStoreAdapter() {
                @Override
                public void modelChanged(MTModelHeader model, ModelChangeEvent event) {
                    showAgain();
                }
            });
        }
    }

    /**
     * Shows the selection again after the open models, which take a change
     * on the event dispatch thread, have taken it.
     */
    private void showAgain() {
        // The outer task runs after the events already queued. It then queues show again, so show
        // also runs after any work those events queued in turn.
        SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> show(shown)));
    }

    /**
     * @return the pane showing the object information
     */
    public JComponent getComponent() {
        return panel;
    }

    /**
     * The name goes in column 0. The value goes in column 1, which takes all extra width, so long
     * values stretch rather than push the names.
     */
    private void addRow(int row, String name, JLabel value) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(0, 0, 4, 8);
        JLabel nameLabel = new JLabel(name + ":");
        nameLabel.setVerticalAlignment(SwingConstants.TOP);
        rows.add(nameLabel, c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 4, 0);
        rows.add(value, c);
    }

    /**
     * Shows the information of a selection.
     *
     * @param selection the selection, or null when no model page is selected
     */
    private void show(Selection selection) {
        // This is recorded before the early return, so a later showAgain also redisplays the "no
        // model" state.
        shown = selection;
        MTCompleteModel model = selection == null ? null : selection.getModel();
        if (model == null) {
            empty.setText(langBundle.getString("ObjectInfoManager.noModel"));
            empty.setVisible(true);
            rows.setVisible(false);
            return;
        }
        empty.setVisible(false);
        rows.setVisible(true);
        modelValue.setText(model.getTitle());

        // Exactly one vertex shows its symbol title in the store's current language. Exactly one
        // edge shows the edge's own title. An empty selection describes the model itself.
        if (selection.isSingleVertexSelection()) {
            MTCompleteVertex vertex = selection.getVertices().iterator().next();
            MTLanguage language = ExtensionFramework.getStore().getCurrentLanguage();
            titleValue.setText(vertex.getSymbol().getTitle(language));
            typeValue.setText(nameOf(vertex.getType()));
        } else if (selection.isSingleEdgeSelection()) {
            MTCompleteEdge edge = selection.getEdges().iterator().next();
            titleValue.setText(edge.getTitle());
            typeValue.setText(nameOf(edge.getType()));
        } else if (selection.isEmpty()) {
            titleValue.setText(model.getTitle());
            typeValue.setText(nameOf(model.getType()));
        } else {
            // For example, two vertices and one edge give a count of 3, which fills the
            // "ObjectInfoManager.selected" text; the type is left blank because the objects may
            // differ in type.
            int count = selection.getVertices().size() + selection.getEdges().size();
            titleValue.setText(String.format(langBundle.getString("ObjectInfoManager.selected"), count));
            typeValue.setText("");
        }
        panel.revalidate();
        panel.repaint();
    }

    /**
     * A null type gives an empty label text, so no type row ever fails on an untyped object.
     */
    private static String nameOf(Type type) {
        return type == null ? "" : type.getName();
    }
}
