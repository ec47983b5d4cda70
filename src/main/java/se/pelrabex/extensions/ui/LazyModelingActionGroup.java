package se.pelrabex.extensions.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * A titled group whose actions are built only when they are first asked for,
 * for example when its sub menu is opened. Building may be slow (it may read
 * from the repository), so menus ask for the children off the event
 * dispatching thread.
 */
public abstract class LazyModelingActionGroup extends ModelingActionGroup {

    private List<ModelingAction> loaded;

    /**
     * @param title the title of the group
     * @param icon the icon of the group, may be null
     * @param enabled whether the group is enabled
     */
    public LazyModelingActionGroup(String title, Icon icon, boolean enabled) {
        super(title, icon, enabled);
    }

    /**
     * Builds the actions of the group. Called on the first request for the
     * children, and on every request if {@link #isAlwaysLoaded()}.
     *
     * @return the actions of the group
     * @throws Exception if the actions could not be built
     */
    public abstract List<ModelingAction> loadChildren() throws Exception;

    /**
     * Tells whether the actions are built anew on every request instead of
     * once. Groups build their actions once by default; subclasses whose
     * actions change override this method.
     *
     * @return true if the children are reloaded on every request
     */
    public boolean isAlwaysLoaded() {
        return false;
    }

    /**
     * Returns the actions added to the group followed by the ones built by
     * {@link #loadChildren()}, building them if needed.
     *
     * @return the actions of the group
     * @throws IllegalStateException if {@link #loadChildren()} failed; its
     * exception is the cause
     */
    @Override
    public synchronized List<ModelingAction> getChildren() {
        if (loaded == null || isAlwaysLoaded()) {
            List<ModelingAction> result;
            try {
                result = loadChildren();
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new IllegalStateException("Could not load the actions of " + getSwingAction().getValue(Action.NAME), ex);
            }
            loaded = result == null ? new ArrayList<>() : new ArrayList<>(result);
        }
        List<ModelingAction> children = new ArrayList<>(super.getChildren());
        children.addAll(loaded);
        return children;
    }
}
