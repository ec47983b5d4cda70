/*
 * Builds the context menu for a selection with several elements, with one layout when no vertices
 * are selected and another when objects are. The constructor checks once whether the current user
 * can read every selected vertex's symbol, and that flag feeds the copy and paste group. Most
 * groups follow the inherited editable flag, and breakdowns are off.
 */
package se.pelrabex.mt.shell.modeling.menu;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.KeyboardShortcut;

class MultipleSelectionContextMenu extends AbstractContextMenu {

	/**
	 * Becomes false as soon as one vertex's symbol is unreadable; with no vertices selected it
	 * stays true.
	 */
	private boolean symbolReadable = true;

	MultipleSelectionContextMenu(Selection selection) {
		super(selection);

		MTUser currentUser = ExtensionFramework.getStore().getCurrentUser();
		// The loop does not stop early, and once the flag is false no later vertex sets it back to
		// true.
		for (MTCompleteVertex vertex : selection.getVertices()) {
			if (!vertex.getSymbol().canUserRead(currentUser)) {
				symbolReadable = false;
			}
		}
	}

	@Override
	public String getTitle() {
		if (selection.getVertices().isEmpty()) {
			return langBundle.getString("Relations");
		}
		return langBundle.getString("Objects");
	}

	@Override
	protected List<ModelingAction> createModelingActionsImpl(Point p) {
		List<ModelingAction> actions = new ArrayList<>();

		// With no vertices selected, only relation actions are offered: copy special, edge type,
		// direction, arrow, label rotation and remove.
		if (selection.getVertices().isEmpty()) {
			actions.add(new ModelingActionGroup(Arrays.asList(createCopySpecialAction(editable)), editable));

			ModelingActionGroup modifyGroup = new ModelingActionGroup(editable);
			modifyGroup.addModelingAction(createSwitchEdgeTypeAction());
			modifyGroup.addModelingAction(createReverse());
			modifyGroup.addModelingAction(createShowArrow());
		    modifyGroup.addModelingAction(
		        new ModelingAction(createLabelRotationToggle()));

			actions.add(modifyGroup);

			actions.add(createRemoveAction());
		} else {
			actions.add(createAlignAction());
			actions.add(new ModelingActionGroup(buildCopyPasteGroup(symbolReadable), editable));
			actions.add(new ModelingActionGroup(buildAppearanceActions(), editable));
			actions.add(new ModelingActionGroup(buildPlacementActions(), editable));
			actions.add(new ModelingAction(buildFillAction()));
		}

		return actions;
	}

	protected ModelingAction createAlignAction() {
		ModelingActionGroup group = new ModelingActionGroup(true);

		Action a = new AbstractAction(langBundle.getString("AlignEditor.align")) {

			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				controller.showAlignEditor(true);
			}
		};
		populateAction(a, langBundle.getString("AlignEditor.align"), null,
				"table_selection_row.png", KeyboardShortcut.ALIGN,
				editable && getVertexCountNonFrozen() > 1);
		group.addModelingAction(new ModelingAction(a));
		return group;
	}

	@Override
	protected boolean isBreakdownEnabled() {
		return false;
	}

    private Action buildFillAction() {
        String name = langBundle.getString("Fill");

        Action a = new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
				controller.fill();
            }
        };

        populateAction(a, name, null, null, null,
                editable && getVertexCount() == 2 && controller.canFill());

        return a;
    }
}
