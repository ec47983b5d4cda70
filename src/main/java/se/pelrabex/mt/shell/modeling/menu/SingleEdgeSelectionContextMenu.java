/*
 * Builds the context menu for a single selected relation. Edge actions from every
 * ModelingActionProvider come first, then breakdown and label editing, copy special, a modify
 * group for appearance, control points, routing and labels, and finally remove. The edge is read
 * from the selection once in the constructor, and every action uses it. Breakdown entries are only
 * listed when the lazy group loads its children. The center-center toggle is offered only when
 * exactly two edge routers exist and the repository configuration enables it.
 */
package se.pelrabex.mt.shell.modeling.menu;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.ui.LazyModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

class SingleEdgeSelectionContextMenu extends AbstractContextMenu {

	private MTCompleteEdge edge;

	SingleEdgeSelectionContextMenu(Selection selection) {
		super(selection);
		// Takes the first edge the selection yields; an empty edge set would make next() throw
		// NoSuchElementException.
		edge = selection.getEdges().iterator().next();
	}

	@Override
	public String getTitle() {
		return langBundle.getString("Relation");
	}

	@Override
	protected List<ModelingAction> createModelingActionsImpl(Point p) {
		List<ModelingAction> actions = new ArrayList<>();

		for (ModelingActionProvider provider : ExtensionFramework.getServices(ModelingActionProvider.class)) {
			for (ModelingAction action : provider.getActionsForCompleteEdge(edge, controller.getViewComponent(), p)) {
				// Each provider action gets the model's default error handler under the
				// "error-handler" key.
				action.getSwingAction().putValue("error-handler", controller.getModel().getDefaultErrorHandler());
				actions.add(action);
			}
		}

		actions.add(new ModelingActionGroup(buildBreakDownAndPropertiesGroup(p), editable));

		actions.add(new ModelingActionGroup(buildCopySpecialGroup(), editable));

		ModelingActionGroup modifyGroup = new ModelingActionGroup(editable);
		modifyGroup.addModelingAction(createAppearanceAction());
		modifyGroup.addModelingAction(createNewControlPoint(p));
		modifyGroup.addModelingAction(createClearEdge());
		modifyGroup.addModelingAction(createSwitchEdgeTypeAction());
		modifyGroup.addModelingAction(createReverse());
		modifyGroup.addModelingAction(createShowArrow());
		modifyGroup.addModelingAction(
		        new ModelingAction(createLabelRotationToggle()));

		// The toggle is shown only when exactly two routers are registered.
		if (controller.getEdgeRouters().size() == 2) {
		    RepositoryConfiguration conf
		        = ExtensionFramework.getService(RepositoryConfiguration.class);

		    if (conf.isCenterCenterRelationsEnabled()) {
	            modifyGroup.addModelingAction(
	                    createCenterCenterAction(controller.getEdgeRouters()));
		    }
		}

		actions.add(modifyGroup);
		actions.add(createRemoveAction());

		return actions;
	}

	@Override
	protected boolean isBreakdownEnabled() {
		return true;
	}

	private List<ModelingAction> buildBreakDownAndPropertiesGroup(Point location) {
		List<ModelingAction> actions = new ArrayList<>();
		actions.add(createBreakdownsAction());
		// The label editor is tied to the point where the menu was opened.
		actions.add(createEditLabelAction(location, editable));
		return actions;
	}

	private ModelingAction createBreakdownsAction() {
		Icon icon = new HiDpiIcon(URLS.createURL("icon:t24/nav_down.png"));
		return new LazyModelingActionGroup(langBundle.getString("Breakdowns.title"), icon, true) {
			@Override
			public List<ModelingAction> loadChildren() throws Exception {
				List<ModelingAction> result = new ArrayList<>();
				ModelingActionGroup modelsGroup = new ModelingActionGroup(true);

				// Skips the edge's own model, so only other models appear as breakdown targets.
				for (MTModelHeader model : edge.findBreakdownHeaders()) {
					if (!model.equals(edge.getModel())) {
						modelsGroup.addModelingAction(createModelBreakdownAction(edge, model, editable));
					}
				}

				// The models group is added only if it has entries, so the new-breakdown action
				// may stand alone.
				if (!modelsGroup.getChildren().isEmpty()) {
					result.add(modelsGroup);
				}

				result.add(createNewBreakdownAction(editable));
				return result;
			}
		};
	}

	private ModelingAction createClearEdge() {
		Action a = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				controller.clearSelectedEdge();
			}
		};
		populateAction(a, langBundle.getString("Clear_control_points"),
				langBundle.getString("Remove_all_control_points_from_selected_edges"),
				"graph_connection_delete.png", KeyboardShortcut.CLEAR_CONTROL_POINTS, editable);
		return new ModelingAction(a);
	}

	private ModelingAction createNewControlPoint(Point position) {
		Action a = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Adds the point at the click position captured when the menu was built, not at
				// the time the action runs.
				controller.newControlPoint(position);
			}
		};
		populateAction(a, langBundle.getString("Add_control_point"), null, "graph_connection_add.png", null, editable);
		return new ModelingAction(a);
	}

	private ModelingAction createCenterCenterAction(Set<EdgeRouter> routers) {
        // Both routers are looked up by ID, and each is null if no router carries that ID.
        EdgeRouter defaultRouter = routers
                .stream()
                .filter(r -> "se.pelrabex.mt.router.def.router"
                        .equals(r.getID()))
                .findAny()
                .orElse(null);

        EdgeRouter centerRouter = routers
                .stream()
                .filter(r -> "net.steamingbeans.ccedgerouter.router"
                        .equals(r.getID()))
                .findAny()
                .orElse(null);

        // Compares the edge's current router with the center router by ID.
        boolean isCenter
            = edge.getEdgeRouter().getID().equals(centerRouter.getID());

	    Action a = new AbstractAction("Center-center",
	            new HiDpiIcon(URLS.createURL("icon:t24/vector_line.png"))) {

			@Override
			public void actionPerformed(ActionEvent e) {
		        // Acts as a toggle: a center-routed edge goes back to the default router, and any
		        // other edge switches to the center router.
		        controller.setEdgeRouterOnSelectedEdge(
		                isCenter ? defaultRouter : centerRouter);
			}
		};

	    // This key is Swing's Action.SELECTED_KEY; true shows the item as checked, while null
	    // leaves the value unset.
	    a.putValue("SwingSelectedKey", isCenter ? true : null);

		return new ModelingAction(a);
	}

	private ModelingAction createAppearanceAction() {
		Action a = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				controller.editEdgeAppearance();
			}
		};
		// The ellipsis marks an entry that opens an editor before anything changes.
		populateAction(a, langBundle.getString("Appearance") + "...", null,
				"painters_palette.png", null, editable);
		return new ModelingAction(a);
	}
}
