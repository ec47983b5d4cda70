package se.pelrabex.extensions.ui.widgets;

import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import se.pelrabex.extensions.ui.ModelingAction;

/**
 * Builds popup menus that look like the application's own menus.
 */
public interface MenuBuilderWidget {

    /**
     * @param label the label of the menu
     * @param menuItems the items of the menu
     * @return the menu
     */
    JPopupMenu createPopupMenu(String label, JMenuItem... menuItems);

    /**
     * Builds a menu the way the modeling context menus are built: groups are
     * separated, titled groups become sub menus.
     *
     * @param label the label of the menu
     * @param modelingActions the actions of the menu
     * @return the menu
     */
    JPopupMenu createPopupMenu(String label, List<ModelingAction> modelingActions);
}
