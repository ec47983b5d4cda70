package se.pelrabex.extensions.ui;

import javax.swing.Action;

/**
 * An action offered in the modeling area, in tool bars and context menus.
 * It wraps the Swing action that is shown and performed; menus and tool bars
 * read the values of that action (name, icon, selected state, ...).
 */
public class ModelingAction {

    private final Action swingAction;

    /**
     * @param swingAction the Swing action shown and performed for this action
     */
    public ModelingAction(Action swingAction) {
        this.swingAction = swingAction;
    }

    /**
     * @return the Swing action of this modeling action
     */
    public Action getSwingAction() {
        return swingAction;
    }
}
