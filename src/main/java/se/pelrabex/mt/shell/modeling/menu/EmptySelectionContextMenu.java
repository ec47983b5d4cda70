/*
 * Builds the context menu shown for an empty selection. Model-wide actions from every registered
 * ModelingActionProvider come first, followed by a properties group and a group with paste and
 * paste-as-copy. A lock group is added only when the model is editable and the store is remote.
 * Breakdowns are turned off for this menu, and each local action is a Swing action set up through
 * populateAction and wrapped in a ModelingAction.
 */
package se.pelrabex.mt.shell.modeling.menu;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.shell.modeling.impl.EditLockDialog;

class EmptySelectionContextMenu extends AbstractContextMenu {

	EmptySelectionContextMenu(Selection selection) {
		super(selection);
	}

	@Override
	public String getTitle() {
		return langBundle.getString("Model");
	}

	@Override
	protected List<ModelingAction> createModelingActionsImpl(Point p) {
		List<ModelingAction> actions = new ArrayList<>();

		for (ModelingActionProvider provider :
			ExtensionFramework.getServices(ModelingActionProvider.class)) {

			for (ModelingAction action : provider.getActionsForCompleteModel(
					controller.getModel().getModelData(), controller.getViewComponent(), p)) {
				// Stores the model's default error handler on each provider action under the
				// "error-handler" key before adding it.
				action.getSwingAction().putValue("error-handler",
						controller.getModel().getDefaultErrorHandler());
				actions.add(action);
			}

		}

		// The groups are appended after the provider loop, so provider actions always come first
		// in the list.
		ModelingActionGroup firstGroup = new ModelingActionGroup(true);
		actions.add(firstGroup);
		firstGroup.addModelingAction(createPropertiesAction(true));

		ModelingActionGroup secondGroup = new ModelingActionGroup(true);
		actions.add(secondGroup);
		secondGroup.addModelingAction(createPasteAction());
		secondGroup.addModelingAction(createPasteAsCopyAction());

		if (controller.isEditable() && ExtensionFramework.getStore().isRemote()) {
			ModelingActionGroup thirdGroup = new ModelingActionGroup(true);
			actions.add(thirdGroup);
			thirdGroup.addModelingAction(createLockAction(p));
		}

		return actions;
	}

	@Override
	protected boolean isBreakdownEnabled() {
		return false;
	}

	private ModelingAction createPasteAction() {
		Action a = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				controller.paste();
			}
		};
		// Whether paste is enabled is read from canPaste once, while the menu is being built.
		populateAction(a, langBundle.getString("Paste"), null, "clipboard_paste.png",
				KeyboardShortcut.PASTE, controller.canPaste());
		return new ModelingAction(a);
	}

	private ModelingAction createLockAction(Point p) {
		Action a = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is parented to the window that holds the view component, which must
				// be a JFrame for this cast.
				JFrame parent = (JFrame) SwingUtilities.getWindowAncestor(
					controller.getViewComponent());

				EditLockDialog ui = new EditLockDialog(
						controller.getModel().getLockState(), parent);
				ui.setLocationRelativeTo(parent);
				ui.setVisible(true);
			}
		};
		// The lock entry is always enabled and has no keyboard shortcut; the condition in
		// createModelingActionsImpl decides whether it appears.
		populateAction(a, langBundle.getString("ToolbarActions.lockModel"), null, "lock3.png", null,
				true);
		return new ModelingAction(a);
	}

	private ModelingAction createPasteAsCopyAction() {
		Action a = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				controller.pasteAsCopy();
			}
		};
		populateAction(a, langBundle.getString("Paste_as_copy"),
				null, "clipboard_add.png", KeyboardShortcut.PASTE_AS_COPY,
				controller.canPaste());
		return new ModelingAction(a);
	}
}
