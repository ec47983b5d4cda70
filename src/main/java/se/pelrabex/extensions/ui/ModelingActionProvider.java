package se.pelrabex.extensions.ui;

import java.awt.Point;
import java.util.List;

import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;

/**
 * Service that adds actions to the context menus of the modeling view and to
 * the Tools menu.
 */
public interface ModelingActionProvider {

    /**
     * @param model the model shown in the view
     * @param view the modeling view
     * @param location where the context menu was opened, in view coordinates
     * @return the actions for the context menu of the model's background
     */
    List<ModelingAction> getActionsForCompleteModel(MTCompleteModel model, JComponent view, Point location);

    /**
     * @param edge the selected relation
     * @param view the modeling view
     * @param location where the context menu was opened, in view coordinates
     * @return the actions for the context menu of the relation
     */
    List<ModelingAction> getActionsForCompleteEdge(MTCompleteEdge edge, JComponent view, Point location);

    /**
     * @return the actions for the Tools menu
     */
    List<ModelingAction> getToolsActions();
}
