/*
 * Builds a Swing popup menu from a tree of modeling actions: titled groups become submenus,
 * untitled groups become sections fenced by separators, and other actions become plain or
 * check-box items. A null parent always means the popup itself. Each insert records in a per-menu
 * map whether a separator was the last thing added, which keeps separators from being doubled or
 * appearing first in a menu.
 */
package se.pelrabex.mt.shell.widgets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;

import se.pelrabex.extensions.ui.LazyModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;

public class ContextMenu extends JPopupMenu {

    /**
     * Keyed by the popup or a submenu; a true value means that menu's most recent entry is a
     * separator.
     */
    private final Map<MenuElement, Boolean> lastWasSeparator = new HashMap<>();

    /**
     * Recurses for untitled groups, so their children are merged into the same parent rather than
     * nested.
     */
    public void add(List<ModelingAction> actionGroup, JMenu parent) {
        for (int i = 0; i < actionGroup.size(); i++) {
            ModelingAction action = actionGroup.get(i);
            if (action instanceof ModelingActionGroup) {
                ModelingActionGroup group = (ModelingActionGroup) action;
                if (group.hasTitle()) {
                    addSubMenu(group, parent);
                } else {
                    // Empty untitled groups add nothing, not even separators.
                    if (!group.getChildren().isEmpty()) {
                        if (!isLastSeparator(parent)) addSeparator(parent);
                        add(group.getChildren(), parent);
                        // The closing separator is skipped for the last entry of the list, so a
                        // trailing section leaves no dangling separator.
                        if (!isLastSeparator(parent) && i < actionGroup.size() - 1) addSeparator(parent);
                    }
                }
            } else {
                addAction(action.getSwingAction(), parent);
            }
        }
    }

    private void addSubMenu(ModelingActionGroup group, JMenu parent) {
        JMenu subMenu = null;
        if (group instanceof LazyModelingActionGroup) {
            // Lazy groups are not walked here; the menu fetches its own children when first
            // opened.
            subMenu = new LazyLoadedMenu(this, group);
        } else {
            subMenu = new JMenu(group.getSwingAction());
            add(group.getChildren(), subMenu);
        }
        if (parent == null) {
            add(subMenu);
            lastWasSeparator.put(this, false);
        } else {
            parent.add(subMenu);
            lastWasSeparator.put(parent, false);
        }
    }

    private void addAction(Action action, JMenu parent) {
        JMenuItem item = null;
        // "SwingSelectedKey" is the key behind Action.SELECTED_KEY, so actions that carry a
        // selected state are shown as check-box items.
        if (action.getValue("SwingSelectedKey") != null) {
            item = new JCheckBoxMenuItem(action);
        } else {
            item = new JMenuItem(action);
        }
        if (parent == null) {
            add(item);
            lastWasSeparator.put(this, false);
        } else {
            parent.add(item);
            lastWasSeparator.put(parent, false);
        }
    }

    private void addSeparator(JMenu parent) {
        if (parent == null) {
            addSeparator();
            lastWasSeparator.put(this, true);
        } else {
            parent.addSeparator();
            lastWasSeparator.put(parent, true);
        }
    }

    private boolean isLastSeparator(MenuElement menu) {
        // A menu with no recorded entry counts as ending in a separator, so an empty menu never
        // starts with one.
        return lastWasSeparator.getOrDefault(menu == null ? this : menu, true);
    }
}
