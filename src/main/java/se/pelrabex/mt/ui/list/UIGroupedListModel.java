package se.pelrabex.mt.ui.list;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A list model whose items are arranged in groups. A {@link Group} is added
 * like an item; the items added after it belong to it. The rows of the model
 * are the groups and the items of the groups that are not collapsed.
 */
public class UIGroupedListModel extends AbstractListModel<Object> {

    private static final long serialVersionUID = 1L;

    private final List<Object> elements = new ArrayList<>();

    private final List<Object> rows = new ArrayList<>();

    /**
     * Creates an empty model.
     */
    public UIGroupedListModel() {
    }

    /**
     * Adds a group or an item at the end of the model.
     *
     * @param o a group created by this model, or an item
     */
    public void addElement(Object o) {
        int before = rows.size();
        elements.add(o);
        updateRows();
        int after = rows.size();
        if (after > before) {
            fireIntervalAdded(this, before, after - 1);
        }
    }

    /**
     * Creates a group; it becomes part of the model when it is added with
     * {@link #addElement(Object)}.
     *
     * @param title the title shown in the group row
     * @param collapsible whether the user can collapse the group
     * @return the new group
     */
    public Group createGroup(String title, boolean collapsible) {
        return new Group(title, collapsible);
    }

    @Override
    public int getSize() {
        return rows.size();
    }

    @Override
    public Object getElementAt(int index) {
        return rows.get(index);
    }

    /**
     * Recomputes the visible rows from the elements.
     */
    private void updateRows() {
        rows.clear();
        boolean hidden = false;
        for (Object o : elements) {
            if (o instanceof Group) {
                Group group = (Group) o;
                rows.add(group);
                hidden = group.isCollapsible() && group.isCollapsed();
            } else if (!hidden) {
                rows.add(o);
            }
        }
    }

    /**
     * A group of items, shown as a title row above them.
     */
    public class Group {

        private final String title;

        private final boolean collapsible;

        private boolean collapsed;

        private Group(String title, boolean collapsible) {
            this.title = title;
            this.collapsible = collapsible;
        }

        /**
         * Returns whether the group can be collapsed.
         *
         * @return true if the group can be collapsed
         */
        public boolean isCollapsible() {
            return collapsible;
        }

        /**
         * Returns whether the items of the group are hidden.
         *
         * @return true if the group is collapsible and collapsed
         */
        public boolean isCollapsed() {
            return collapsed;
        }

        /**
         * Hides or shows the items of the group. Has no effect on the rows
         * of a group that is not collapsible.
         *
         * @param collapsed true to hide the items
         */
        public void setCollapsed(boolean collapsed) {
            if (this.collapsed == collapsed) {
                return;
            }
            this.collapsed = collapsed;
            int index = rows.indexOf(this);
            int before = rows.size();
            updateRows();
            int after = rows.size();
            if (index < 0) {
                return;
            }
            if (after < before) {
                fireIntervalRemoved(UIGroupedListModel.this, index + 1, index + before - after);
            } else if (after > before) {
                fireIntervalAdded(UIGroupedListModel.this, index + 1, index + after - before);
            }
            fireContentsChanged(UIGroupedListModel.this, index, index);
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
