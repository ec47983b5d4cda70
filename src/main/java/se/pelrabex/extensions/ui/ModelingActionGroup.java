package se.pelrabex.extensions.ui;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/**
 * A group of modeling actions. A group with a title is shown as a sub menu
 * (its Swing action carries the title and icon); a group without a title is
 * shown as a separated section of the enclosing menu or tool bar.
 */
public class ModelingActionGroup extends ModelingAction {

    private final List<ModelingAction> children;
    private final String title;

    /**
     * Creates an empty group without title.
     *
     * @param enabled whether the group is enabled
     */
    public ModelingActionGroup(boolean enabled) {
        this(null, null, new ArrayList<>(), enabled);
    }

    /**
     * Creates a group without title holding the given actions. The list is
     * copied, so actions may be added to the group later.
     *
     * @param children the actions of the group
     * @param enabled whether the group is enabled
     */
    public ModelingActionGroup(List<ModelingAction> children, boolean enabled) {
        this(null, null, new ArrayList<>(children), enabled);
    }

    /**
     * Creates an empty group shown with a title and icon.
     *
     * @param title the title of the group
     * @param icon the icon of the group, may be null
     * @param enabled whether the group is enabled
     */
    public ModelingActionGroup(String title, Icon icon, boolean enabled) {
        this(title, icon, new ArrayList<>(), enabled);
    }

    private ModelingActionGroup(String title, Icon icon, List<ModelingAction> children, boolean enabled) {
        super(new GroupAction(title, icon));
        this.title = title;
        this.children = children;
        getSwingAction().setEnabled(enabled);
    }

    /**
     * Appends an action to the group.
     *
     * @param action the action to add
     */
    public void addModelingAction(ModelingAction action) {
        children.add(action);
    }

    /**
     * @return the actions of the group
     */
    public List<ModelingAction> getChildren() {
        return children;
    }

    /**
     * @return true if the group has a title and is shown as a sub menu
     */
    public boolean hasTitle() {
        return title != null;
    }

    /**
     * @return whether the group is enabled
     */
    public boolean isEnabled() {
        return getSwingAction().isEnabled();
    }

    /**
     * Tells whether the tool bar lets the user pick the actions of this group
     * with the number keys (1 for the first action, 2 for the second, ...).
     * Groups do not by default; subclasses that want it override this method.
     *
     * @return true if the actions are selectable with number keys
     */
    public boolean isSelectWithNumKeys() {
        return false;
    }

    /**
     * The Swing action of a group: it carries the title and icon of the
     * group and does nothing when performed.
     */
    private static class GroupAction extends AbstractAction {

        GroupAction(String title, Icon icon) {
            super(title, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }
}
