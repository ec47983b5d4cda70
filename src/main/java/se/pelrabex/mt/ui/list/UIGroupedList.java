/*
 * Shows a UIGroupedListModel in a list where group rows become bold headers and item rows go to
 * the renderer set with setCellRenderer. GroupRenderer is returned by getCellRenderer and sends
 * each row either to the header label or to that item renderer. A left click inside a collapsible
 * group's header flips its collapsed state, and the model then rebuilds its rows.
 * ItemSelectionModel replaces the default selection model: keyboard moves onto a header go on to
 * the next item in the same direction, and mouse presses on a header are ignored.
 */
package se.pelrabex.mt.ui.list;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A list showing a {@link UIGroupedListModel}. Group rows are drawn as
 * headers, cannot be selected, and a click on a collapsible group's header
 * collapses or expands it. The cell renderer set on the list renders the items.
 */
public class UIGroupedList extends JList<Object> {

    private static final long serialVersionUID = 1L;

    private final GroupRenderer groupRenderer = new GroupRenderer();

    /**
     * Creates a list showing the given model.
     *
     * @param model the model
     */
    public UIGroupedList(UIGroupedListModel model) {
        super(model);
        // Swapped in right after the super call, so no selection is ever kept in JList's default
        // model.
        setSelectionModel(new ItemSelectionModel());
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (!SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                int index = locationToIndex(e.getPoint());
                // locationToIndex gives the nearest row even for a point below the last row, so
                // the bounds test keeps clicks in empty space from toggling the last group.
                if (index >= 0 && getCellBounds(index, index).contains(e.getPoint())) {
                    Object o = getModel().getElementAt(index);
                    if (o instanceof UIGroupedListModel.Group) {
                        UIGroupedListModel.Group group = (UIGroupedListModel.Group) o;
                        if (group.isCollapsible()) {
                            // The model's setCollapsed rebuilds the rows and fires the removed or
                            // added interval after the header. The same press reaches
                            // ItemSelectionModel, which leaves the selection unchanged on a
                            // header.
                            group.setCollapsed(!group.isCollapsed());
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the items (not the groups) that are currently shown.
     *
     * @return the visible items in list order
     */
    public List<Object> getRealElements() {
        List<Object> result = new ArrayList<>();
        ListModel<Object> model = getModel();
        for (int i = 0; i < model.getSize(); i++) {
            Object o = model.getElementAt(i);
            // Items of collapsed groups are not rows of the model, so they are left out as well.
            if (!(o instanceof UIGroupedListModel.Group)) {
                result.add(o);
            }
        }
        return result;
    }

    @Override
    public ListCellRenderer<? super Object> getCellRenderer() {
        // JList paints through this getter, while setCellRenderer still stores the item renderer,
        // which GroupRenderer reads back through super.
        return groupRenderer;
    }

    /**
     * Out-of-range indexes give false, so callers may probe one past either end.
     */
    private boolean isGroupRow(int index) {
        ListModel<Object> model = getModel();
        return index >= 0 && index < model.getSize()
                && model.getElementAt(index) instanceof UIGroupedListModel.Group;
    }

    /**
     * Renders group rows as headers and passes items on to the renderer set
     * on the list.
     */
    private class GroupRenderer implements ListCellRenderer<Object> {

        /**
         * One label is reused for every header; each property is set again on each call so no
         * state carries over from the previous row.
         */
        private final JLabel header = new JLabel();

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            if (!(value instanceof UIGroupedListModel.Group)) {
                // This is the renderer stored by setCellRenderer, not this GroupRenderer, because
                // the call skips the override above.
                ListCellRenderer<Object> items = UIGroupedList.super.getCellRenderer();
                return items.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
            UIGroupedListModel.Group group = (UIGroupedListModel.Group) value;
            header.setText(group.toString());
            header.setFont(list.getFont().deriveFont(Font.BOLD));
            header.setForeground(UIColorScheme.PELRABEX_TEXT_COLOR);
            header.setOpaque(true);
            header.setBackground(list.getBackground());
            // A group that cannot collapse gets no icon, so its title starts at the left padding.
            header.setIcon(group.isCollapsible() ? new ArrowIcon(group.isCollapsed()) : null);
            header.setIconTextGap(4);
            // A one-pixel bottom rule in the border color, with 4, 3, 2 and 3 pixels of padding
            // inside it (top, left, bottom, right).
            header.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, UIColorScheme.PELRABEX_BORDER_COLOR),
                    BorderFactory.createEmptyBorder(4, 3, 2, 3)));
            return header;
        }
    }

    /**
     * The triangle before a collapsible group's title.
     */
    private static class ArrowIcon implements Icon {

        private final boolean collapsed;

        ArrowIcon(boolean collapsed) {
            this.collapsed = collapsed;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // A copy of the graphics, so the antialiasing hint and color do not leak back to the
            // list; it is disposed below.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(UIColorScheme.PELRABEX_TEXT_COLOR);
            Polygon p = new Polygon();
            if (collapsed) {
                // Collapsed points right, through (3,1), (8,5), (3,9). Expanded points down,
                // through (1,3), (9,3), (5,8). Both fit the 10 by 10 box.
                p.addPoint(x + 3, y + 1);
                p.addPoint(x + 8, y + 5);
                p.addPoint(x + 3, y + 9);
            } else {
                p.addPoint(x + 1, y + 3);
                p.addPoint(x + 9, y + 3);
                p.addPoint(x + 5, y + 8);
            }
            g2.fill(p);
            g2.dispose();
        }

        @Override
        public int getIconWidth() {
            return 10;
        }

        @Override
        public int getIconHeight() {
            return 10;
        }
    }

    /**
     * A selection model that never selects a group row. Keyboard navigation
     * onto a group row moves on to the next item in the same direction;
     * a mouse press on a group row leaves the selection as it is.
     */
    private class ItemSelectionModel extends DefaultListSelectionModel {

        private static final long serialVersionUID = 1L;

        @Override
        public void setSelectionInterval(int index0, int index1) {
            // Only the lead end is redirected. For a range, groups inside it are removed after the
            // range is selected: rows 2 to 5 with a header at 4 leave 2, 3 and 5 selected.
            int target = itemIndex(index1);
            if (target < 0) {
                return;
            }
            // Example: header at 0, item at 1, header at 2, item at 3, lead at 1. Down asks for 2;
            // 2 is past the lead, so the walk steps forward and selects 3.
            if (getSelectionMode() == SINGLE_SELECTION || index0 == index1) {
                super.setSelectionInterval(target, target);
            } else {
                super.setSelectionInterval(index0, index1);
                deselectGroups(index0, index1);
            }
        }

        @Override
        public void addSelectionInterval(int index0, int index1) {
            int target = itemIndex(index1);
            if (target < 0) {
                return;
            }
            if (getSelectionMode() == SINGLE_SELECTION || index0 == index1) {
                super.addSelectionInterval(target, target);
            } else {
                super.addSelectionInterval(index0, index1);
                deselectGroups(index0, index1);
            }
        }

        /**
         * Returns the row to select instead of {@code index}, or -1.
         */
        private int itemIndex(int index) {
            // Negative indexes and item rows go through unchanged.
            if (index < 0 || !isGroupRow(index)) {
                return index;
            }
            // A press or drag on a header returns -1, so the caller returns and the old selection
            // stays.
            AWTEvent event = EventQueue.getCurrentEvent();
            if (event instanceof MouseEvent) {
                return -1;
            }
            // With no lead (-1), every index is greater, so the walk goes forward.
            int step = index < getLeadSelectionIndex() ? -1 : 1;
            int size = getModel().getSize();
            int i = index;
            while (i >= 0 && i < size && isGroupRow(i)) {
                i += step;
            }
            // If the walk runs off either end, for example down from a last header with no items,
            // the result is -1 and nothing changes.
            return i >= 0 && i < size ? i : -1;
        }

        private void deselectGroups(int index0, int index1) {
            // Covers the range inclusively, whichever end is larger.
            for (int i = Math.min(index0, index1); i <= Math.max(index0, index1); i++) {
                if (isGroupRow(i)) {
                    super.removeSelectionInterval(i, i);
                }
            }
        }
    }
}
