/*
 * Provides a submenu whose children are fetched on a SwingWorker thread instead of when the menu
 * is built. Opening it the first time, or every time if the lazy group is always loaded, starts
 * the worker, shows an animated load icon and shades the item. When loading finishes on the event
 * thread, the children are inserted through the owning ContextMenu and the popup is reopened if
 * the user still has it open. The flags isLoading, needsLoad and isActive are shared between
 * setPopupMenuVisible and the worker's done().
 */
package se.pelrabex.mt.shell.widgets;

import galvovan.util.ExceptionHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.ui.LazyModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.mt.ui.icons.UIAnimatedIcon;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;

public class LazyLoadedMenu extends JMenu {

    private final Icon defaultIcon;
    private final UIBarsLoadIcon loadIcon = new UIBarsLoadIcon(new Dimension(24, 24), 3);
    private final ModelingActionGroup group;
    private boolean isLoading = false;
    private boolean needsLoad = true;
    private boolean isActive = false;
    private final ContextMenu menu;

    public LazyLoadedMenu(ContextMenu menu, ModelingActionGroup group) {
        super(group.getSwingAction());
        this.group = group;
        this.menu = menu;
        // Keeps the action's own icon so it can be put back once the load animation ends.
        this.defaultIcon = (Icon) getAction().getValue(Action.SMALL_ICON);
        setEnabled(group.isEnabled());
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (isLoading) {
            // Draws on a copy of the graphics so the overlay color does not carry over to other
            // painting; alpha 60 of 255 gives a light translucent gray.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(new Color(127, 127, 127, 60));
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    @Override
    public void setPopupMenuVisible(boolean b) {
        // Remembered so done() can reopen the popup only if it is still wanted after the load.
        isActive = b;
        // During a load this falls through to the superclass, so the old or empty contents show
        // without a second load. needsLoad is cleared before loading, so a group that is not
        // always loaded is fetched once even when that fetch fails.
        if (b && isEnabled() && (needsLoad || isAlwaysLoaded()) && !isLoading) {
            // busy
            isLoading = true;
            needsLoad = false;
            UIAnimatedIcon ai = new UIAnimatedIcon(loadIcon);
            setIcon(ai);
            setDisabledIcon(ai);
            // Runs the animation and repaints this menu item while the worker runs.
            loadIcon.start(new Component[]{this});
            new LoadWorker(menu, group).execute();
        } else {
            super.setPopupMenuVisible(b);
        }
    }

    private boolean isAlwaysLoaded() {
        return (group instanceof LazyModelingActionGroup) && ((LazyModelingActionGroup) group).isAlwaysLoaded();
    }

    private class LoadWorker extends SwingWorker<List<ModelingAction>, Void> {

        private final ModelingActionGroup group;
        private final ContextMenu menu;

        public LoadWorker(ContextMenu menu, ModelingActionGroup group) {
            super();
            this.group = group;
            this.menu = menu;
        }

        @Override
        protected List<ModelingAction> doInBackground() throws Exception {
            // Runs off the event thread, so a slow getChildren does not freeze the UI.
            return group.getChildren();
        }

        @Override
        protected void done() {
            try {
                // get() rethrows any failure from doInBackground, which lands in the catch below.
                List<ModelingAction> actions = get();
                if (actions.isEmpty()) {
                    setEnabled(false);
                } else {
                    // Clears items from an earlier load, which matters for always-loaded groups
                    // that refetch on each open.
                    removeAll();
                    menu.add(actions, LazyLoadedMenu.this);
                    // isLoading is still true here because finally has not run yet, so this call
                    // shows the popup instead of starting another load.
                    setPopupMenuVisible(isActive);
                }
            } catch (Exception ex) {
                ExceptionHandler.show(ex);
                // Disabling after a failure stops setPopupMenuVisible from trying to load again.
                setEnabled(false);
            } finally {
                isLoading = false;
                // The default icons come back only in the callback that stop invokes, once it is
                // given the 300 and the listener.
                loadIcon.stop(300, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        setIcon(defaultIcon);
                        setDisabledIcon(defaultIcon);
                    }
                });
            }
        }
    }
}
