/*
 * Shows a modal dialog for picking an edge type for a connection between two symbol variants. The
 * constructor takes the model family's edge types as the allowed set. It filters the definition's
 * recommendations for the from/to symbol types down to that set and builds two name-sorted list
 * models. The list shows the recommended model until the checkbox swaps in the allowed one. OK, a
 * double-click on a cell, or Cancel disposes the dialog; callers then read getSelectedType, which
 * stays null unless the user accepted.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;
import javax.swing.ListModel;
import javax.swing.SwingConstants;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.gui._DrawableIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class EdgeTypeChooser extends JDialog {

    /**
     * Static, so the bundle is fetched once and shared by every chooser; it supplies the title and
     * the checkbox and button texts.
     */
    private final static ResourceBundle langBundle = Babel.getInstance()
        .getLanguageBundle();

    /**
     * Set true only by the OK button or a double-click on a cell; getSelectedType checks it so a
     * cancelled or closed dialog yields null.
     */
    private boolean ok;
    /**
     * The two models hold the same kind of entries; the list shows exactly one of them at a time,
     * chosen by the checkbox.
     */
    private ListModel recommendedTypesModel;
    private ListModel allowedTypesModel;

    private EdgeType selectedType;
    /**
     * Symbol types of the two endpoints, stored so createAllowedModel can ask whether
     * recommendations are forced for this pair.
     */
    private SymbolType from;
    private SymbolType to;

    private javax.swing.JButton cancelButton;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JList list;
    private javax.swing.JButton okButton;
    private javax.swing.JScrollPane recommendedScroll;
    private javax.swing.JCheckBox showAllRadio;

    /**
     * Modal, so a caller's setVisible(true) blocks until one of the handlers calls dispose.
     */
    public EdgeTypeChooser(Window parent, ModelType modelType,
            SymbolVariant from, SymbolVariant to, EdgeType selected) {
        super(parent);
        setModal(true);
        initComponents();
        // Enter triggers OK, but OK stays disabled until the list has a selection.
        this.getRootPane().setDefaultButton(okButton);

        // These localized texts replace the literal defaults set inside initComponents, so they
        // must run after it.
        setTitle(langBundle.getString("Select_relation_type"));
        this.showAllRadio.setText(langBundle.getString(
                "Show_all_relation_types"));
        okButton.setText(langBundle.getString("Ok"));
        cancelButton.setText(langBundle.getString("Cancel"));

        // Copies the family's edge types into a new list that serves as the allowed set for
        // filtering and for the all-types model.
        List<EdgeType> allowed = new ArrayList<>();
        allowed.addAll(modelType.getFamily().getEdgeTypes());
        init(modelType, from, to, selected, allowed);
    }

    private void init(ModelType modelType,
            SymbolVariant from, SymbolVariant to, EdgeType selected,
            Collection<EdgeType> allowed) {

        // Must be set before the four-argument init runs, because createAllowedModel reads these
        // fields.
        this.from = from.getType();
        this.to = to.getType();

        List<EdgeType> recommended = new ArrayList<>();
        recommended.addAll(modelType.definedBy().getEdgeRecommendations(
                from.getType(), to.getType()));
        // Removes through the iterator so the list can shrink while it is walked; recommendations
        // [A, B] with allowed [B, C] leave [B].
        ListIterator<EdgeType> it = recommended.listIterator();
        while (it.hasNext()) {
            EdgeType type = it.next();
            if (!allowed.contains(type)) {
                it.remove();
            }
        }

        init(modelType, allowed, recommended, selected);

        // Added after the models are set; a double-click accepts the clicked type directly, like
        // selecting it and pressing OK.
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // locationToIndex returns the nearest cell even for a click in the empty area
                    // below the last item, and -1 on an empty list, where getCellBounds gives
                    // null. The bounds check therefore accepts only clicks that land on a cell.
                    int closestIndex = list.locationToIndex(e.getPoint());
                    Rectangle cellBounds = list
                        .getCellBounds(closestIndex, closestIndex);
                    if (cellBounds != null && cellBounds.contains(e.getPoint())) {
                        ok = true;
                        selectedType = (EdgeType) list.getModel()
                            .getElementAt(closestIndex);
                        dispose();
                    }
                }
            }
        });
    }

    /**
     * Copies the allowed model into a new list in its sorted order; the list is empty when
     * recommendations are forced for this symbol pair.
     */
    public List<EdgeType> getAllowedTypes() {
        List<EdgeType> result = new ArrayList<>();
        for (int i = 0; i < allowedTypesModel.getSize(); i++) {
            result.add((EdgeType) allowedTypesModel.getElementAt(i));
        }
        return result;
    }

    /**
     * Copies the recommended model into a new list, sorted by name and filtered to the allowed
     * types.
     */
    public List<EdgeType> getRecommendedTypes() {
        List<EdgeType> result = new ArrayList<>();
        for (int i = 0; i < recommendedTypesModel.getSize(); i++) {
            result.add((EdgeType) recommendedTypesModel.getElementAt(i));
        }
        return result;
    }

    public EdgeType getSelectedType() {
        if (!ok) {
            return null;
        }
        return selectedType;
    }

    /**
     * Builds the widgets, listeners and GroupLayout; the constructor later replaces the texts and
     * the list model, so none of the values here reach the user.
     */
    private void initComponents() {

        cancelButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();
        recommendedScroll = new javax.swing.JScrollPane();
        list = new javax.swing.JList<>();
        showAllRadio = new javax.swing.JCheckBox();
        jSeparator1 = new javax.swing.JSeparator();

        setDefaultCloseOperation(
                javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Edge type");

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(
                new java.awt.event.ActionListener() {
                    public void actionPerformed(
                            java.awt.event.ActionEvent evt) {
                        cancelButtonActionPerformed(evt);
                    }
                });

        okButton.setText("OK");
        // Starts disabled; listValueChanged enables it once a row is selected, so
        // okButtonActionPerformed always has a selection to read.
        okButton.setEnabled(false);
        okButton.addActionListener(
                new java.awt.event.ActionListener() {
                    public void actionPerformed(
                            java.awt.event.ActionEvent evt) {
                        okButtonActionPerformed(evt);
                    }
                });

        list
            .setModel(new javax.swing.AbstractListModel<Object>() {
                String[] strings = { "Item 1", "Item 2", "Item 3",
                    "Item 4", "Item 5" };

                public int getSize() {
                    return strings.length;
                }

                public Object getElementAt(int i) {
                    return strings[i];
                }
            });
        list.addListSelectionListener(
                new javax.swing.event.ListSelectionListener() {
                    public void valueChanged(
                            javax.swing.event.ListSelectionEvent evt) {
                        listValueChanged(evt);
                    }
                });
        recommendedScroll.setViewportView(list);

        showAllRadio.setText("Show all relation types");
        showAllRadio.setBorder(null);
        showAllRadio.addItemListener(
                new java.awt.event.ItemListener() {
                    public void itemStateChanged(
                            java.awt.event.ItemEvent evt) {
                        showAllRadioItemStateChanged(evt);
                    }
                });

        GroupLayout layout = new GroupLayout(
                getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout
            .createParallelGroup(
                    GroupLayout.Alignment.LEADING).addGroup(
                            GroupLayout.Alignment.TRAILING, layout
                                .createSequentialGroup()
                                .addContainerGap().addGroup(layout
                                    .createParallelGroup(
                                            GroupLayout.Alignment.TRAILING)
                                    .addComponent(recommendedScroll,
                                            GroupLayout.Alignment.LEADING,
                                            GroupLayout.DEFAULT_SIZE,
                                            262, Short.MAX_VALUE)
                                    .addComponent(jSeparator1,
                                            GroupLayout.DEFAULT_SIZE,
                                            262, Short.MAX_VALUE)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(okButton)
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(cancelButton,
                                                GroupLayout.PREFERRED_SIZE,
                                                85, GroupLayout.PREFERRED_SIZE))
                                    .addComponent(showAllRadio,
                                            GroupLayout.Alignment.LEADING))
                                .addContainerGap()));

        // Gives both buttons the same width, that of the wider one.
        layout.linkSize(SwingConstants.HORIZONTAL,
                new Component[] { cancelButton, okButton });

        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(
                            GroupLayout.Alignment.TRAILING, layout
                                .createSequentialGroup()
                                .addContainerGap()
                                .addComponent(recommendedScroll,
                                        GroupLayout.DEFAULT_SIZE,
                                        228, Short.MAX_VALUE)
                                .addPreferredGap(
                                        LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(showAllRadio)
                                .addPreferredGap(
                                        LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jSeparator1,
                                        GroupLayout.PREFERRED_SIZE,
                                        GroupLayout.DEFAULT_SIZE,
                                        GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(
                                        LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout
                                    .createParallelGroup(
                                            GroupLayout.Alignment.BASELINE)
                                    .addComponent(cancelButton)
                                    .addComponent(okButton))
                                .addContainerGap()));

        pack();
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        ok = false;
        dispose();
    }

    /**
     * Reads the selection from whichever model the list currently shows.
     */
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        ok = true;
        selectedType = (EdgeType) list.getSelectedValue();
        dispose();
    }

    private void showAllRadioItemStateChanged(
            java.awt.event.ItemEvent evt) {
        toggleShowAll();
    }

    private void listValueChanged(
            javax.swing.event.ListSelectionEvent evt) {
        // Keeps OK in step with the selection, including when a model swap or setSelectedValue
        // clears it.
        okButton.setEnabled(!list.isSelectionEmpty());
    }

    /**
     * Order matters here. The models are built first. Then the checkbox is disabled when the
     * allowed model is empty, which happens when recommendations are forced. The recommended model
     * is shown, and when it is empty the checkbox is ticked. That fires the item listener, which
     * swaps in the allowed model before the preselection below scans the list.
     */
    private void init(ModelType modelType,
            Collection<EdgeType> allowedTypes,
            Collection<EdgeType> recommendedTypes, EdgeType selected) {
        recommendedTypesModel = createRecommendedModel(recommendedTypes);
        allowedTypesModel = createAllowedModel(modelType, allowedTypes);

        if (allowedTypesModel.getSize() == 0) {
            showAllRadio.setEnabled(false);
        }

        setListModel(recommendedTypesModel);

        if (recommendedTypes.isEmpty()) {
            showAllRadio.setSelected(true);
        }

        // With no preselected type, the first entry whose ID is FLOW is chosen; for [Assoc, Data,
        // FLOW] index 2 is selected, and for [Assoc, Data] index 0.
        if (selected == null) {
            // Preselect the flow relation type if listed, otherwise the first entry
            boolean found = false;
            ListModel model = list.getModel();
            for (int i = 0; i < model.getSize(); i++) {
                EdgeType type = (EdgeType) model.getElementAt(i);
                if (type.getID().equals("FLOW")) {
                    list.setSelectedIndex(i);
                    found = true;
                    break;
                }
            }
            if (!found) {
                list.setSelectedIndex(0);
            }
        } else {
            // Scrolls to the given type; if it is not in the shown model, JList clears the
            // selection and OK stays disabled.
            list.setSelectedValue(selected, true);
        }
    }

    /**
     * The renderer is installed again on every swap so both models draw entries with their name
     * and icon.
     */
    private void setListModel(ListModel model) {
        list.setModel(model);
        list.setCellRenderer(new EdgeTypeListCellRenderer());
    }

    /**
     * Sorts a copy so the caller's collection is left untouched; a null or empty input yields an
     * empty model.
     */
    private ListModel createRecommendedModel(
            Collection<EdgeType> recommendedTypes) {

        DefaultListModel model = new DefaultListModel<>();
        if (recommendedTypes != null && !recommendedTypes.isEmpty()) {
            List<EdgeType> tmp = new ArrayList<>(recommendedTypes);
            Collections.sort(tmp, new EdgeTypeComparator());
            for (EdgeType type : tmp) {
                model.addElement(type);
            }
        }
        return model;
    }

    private ListModel createAllowedModel(ModelType modelType,
            Collection<EdgeType> allowedTypes) {

        DefaultListModel model = new DefaultListModel<>();
        // When the definition forces recommendations for this pair, the model stays empty, which
        // makes init disable the show-all checkbox.
        if (!modelType.definedBy().isEdgeRecommendationsForced(from, to)) {
            List<EdgeType> tmp = new ArrayList<>(allowedTypes);
            Collections.sort(tmp, new EdgeTypeComparator());
            for (EdgeType type : tmp) {
                model.addElement(type);
            }
        }
        return model;
    }

    /**
     * Called on every checkbox change; ticked shows the allowed model, unticked the recommended
     * one.
     */
    private void toggleShowAll() {
        boolean showAll = showAllRadio.isSelected();
        setListModel(showAll ? allowedTypesModel : recommendedTypesModel);
    }

    /**
     * Orders by String.compareTo on names, which is case-sensitive, so "Zeta" sorts before
     * "alpha".
     */
    private static class EdgeTypeComparator
        implements Comparator<EdgeType> {
        @Override
        public int compare(EdgeType o1, EdgeType o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }

    /**
     * Values that are not edge types keep whatever the base renderer set; edge types get their
     * name and a 16-pixel drawn icon.
     */
    private static class EdgeTypeListCellRenderer
        extends UIListCellRenderer {
        @Override
        public void updateRendererComponent(JLabel label,
                Object value) {
            if (value instanceof EdgeType) {
                EdgeType type = (EdgeType) value;
                label.setText(type.getName());
                label.setIcon(new _DrawableIcon(type, 16));
            }
        }
    }
}
