/*
 * Popup listing the variants of the given symbol types, from which the user picks a replacement
 * for the variants in changeSet. Variants whose type shares the change set's common group parent
 * go into a leading group, and the rest into a second group, each sorted case-insensitively by
 * name. The initial selection is the single changed variant when it is listed, otherwise the first
 * real element. Double-clicking a variant closes the popup with true, and getSelectedVariant reads
 * the choice afterwards.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.list.UIGroupedList;
import se.pelrabex.mt.ui.list.UIGroupedListModel;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

/**
 * Symbol variant editor is showing list of available symbols to be change
 */
public abstract class SymbolVariantEditor extends UIPopup {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final DefaultModelingView view;
    private UIGroupedList list;

    /**
     * Creates new symbol variant editor
     *
     * @param view parent view
     * @param symbolTypes symbol types which should be present
     * @param changeSet symbol variants which should be selected / previously
     * selected
     * @param iconFactory DrawableIconFactory
     */
    public SymbolVariantEditor(final DefaultModelingView view, List<SymbolType> symbolTypes, Set<SymbolVariant> changeSet, final DrawableIconFactory iconFactory) {
        super(true, true);
        this.view = view;

        setUndecorated(true);

        JScrollPane sp = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        );

        // Create list with items
        list = new UIGroupedList(createListModel(symbolTypes, changeSet));
        // Single selection matches getSelectedVariant, which returns just one value.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        sp.setViewportView(list);
        add(sp, BorderLayout.CENTER);

        // Size
        sp.setPreferredSize(new Dimension(300, 200));

        // Select item(s)
        List elements = list.getRealElements();

        // Preselection needs exactly one changed variant that actually appears in the list;
        // otherwise the first real element, if any, is selected.
        if (changeSet.size() == 1 && elements.contains(changeSet.iterator().next())) {
            // Only one selected? Select it (preselection)
            list.setSelectedValue(changeSet.iterator().next(), true);
        } else {
            // Select first
            if (elements.size() > 0) {
                list.setSelectedValue(elements.get(0), true);
            }
        }

        // Custom renderer for variant
        list.setCellRenderer(new UIListCellRenderer() {

            @Override
            public void updateRendererComponent(JLabel label, Object value) {
                if (value instanceof SymbolVariant) {
                    SymbolVariant variant = (SymbolVariant) value;
                    label.setIconTextGap(6);
                    label.setText(variant.getName());

                    // The 16x16 factory icon is passed through the view's transformation, so list
                    // icons match how the view draws that variant.
                    Icon icon = iconFactory.createDrawableIcon(variant, new Dimension(16, 16));
                    icon = view.transformSymbolIcon(variant, icon);
                    label.setIcon(icon);
                }
            }
        });

        // Double click to choose
        list.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    int idx = list.locationToIndex(e.getPoint());

                    // locationToIndex returns the nearest row even for a click below the last one,
                    // so the cell bounds check makes sure the click landed on a row.
                    if (idx != -1 && list.getCellBounds(idx, idx).contains(e.getPoint())) {
                        Object o = (list.getModel()).getElementAt(idx);

                        // Double-clicks on group header rows are ignored; only a variant closes
                        // the popup.
                        if (o instanceof SymbolVariant) {
                            close(true);
                        }
                    }
                }
            }

        });

        // Focus
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // Deferred to the event queue so focus is requested after construction, once the
                // popup can take it.
                list.requestFocusInWindow();
            }
        });

    }

    /**
     * Get selected variant (single)
     *
     * @return the selected variant
     */
    public SymbolVariant getSelectedVariant() {
        // Returns null when nothing is selected.
        return (SymbolVariant) list.getSelectedValue();
    }

    /**
     * Create list model
     *
     * @param symbolTypes symbol types
     * @param changeSet change set
     * @return list model with elements
     */
    private UIGroupedListModel createListModel(List<SymbolType> symbolTypes, Set<SymbolVariant> changeSet) {

        // Prepare variants
        boolean sameGroup = true;
        // The group parent shared by all variants in changeSet, or null when changeSet is empty.
        SymbolType groupType = null;

        // Is the same group? (same group parent)
        for (SymbolVariant variant : changeSet) {
            // Group parents are compared by reference. The loop stops at the first variant whose
            // group parent differs from the previous one. With an empty changeSet, sameGroup stays
            // true and groupType stays null, so types without a group parent land in fromGroup.
            if (groupType != null && groupType != variant.getType().getGroupParent()) {
                sameGroup = false;
                break;
            }
            groupType = variant.getType().getGroupParent();
        }

        List<SymbolVariant> fromGroup = new ArrayList<>();
        List<SymbolVariant> others = new ArrayList<>();
        for (SymbolType type : symbolTypes) {
            // For example, if all changed variants share parent P, every variant of a type with
            // parent P goes into fromGroup, and all other types' variants go into others.
            if (sameGroup && type.getGroupParent() == groupType) {
                fromGroup.addAll(type.getVariants());
            } else {
                others.addAll(type.getVariants());
            }
        }

        // Sort variants by name
        Collections.sort(fromGroup, new Comparator<SymbolVariant>() {

            @Override
            public int compare(SymbolVariant o1, SymbolVariant o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        Collections.sort(others, new Comparator<SymbolVariant>() {

            @Override
            public int compare(SymbolVariant o1, SymbolVariant o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        // Create model
        UIGroupedListModel listModel = new UIGroupedListModel();

        // Variants from group (of to be changed variants)
        if (sameGroup) {
            // The header for the same-group section is added only when the changed variants share
            // a parent, and it is not collapsible.
            listModel.addElement(listModel.createGroup(langBundle.getString("SymbolVariantEditor.group"), false));
        }
        for (SymbolVariant variant : fromGroup) {
            listModel.addElement(variant);
        }
        // Variants from others group
        if (others.isEmpty() == false) {
            // The label is "allTypes" when no variant came from the shared group, otherwise
            // "others". The group is collapsible only when a same-group section exists above it.
            UIGroupedListModel.Group group = listModel.createGroup(langBundle.getString(fromGroup.isEmpty() ? "SymbolVariantEditor.allTypes" : "SymbolVariantEditor.others"), sameGroup);
            // Without a same-group section the others group holds the whole list and is never
            // collapsed. For example, a changeSet of one variant found in others leaves this group
            // expanded.
            if (group.isCollapsible()) {
                // Expanded only if the single selected variant belongs to this group
                group.setCollapsed(changeSet.size() != 1 || !others.contains(changeSet.iterator().next()));
            }
            listModel.addElement(group);
        }
        // Variants are added after their group header, so the list model order is header, then its
        // sorted members.
        for (SymbolVariant variant : others) {
            listModel.addElement(variant);
        }

        return listModel;
    }

}
