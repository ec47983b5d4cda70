/*
 * Builds the context menu for a selection of one vertex, taking the first vertex the selection
 * yields. Read and write access to the vertex's symbol are worked out once, when the menu is
 * built, for the store's current user. Those two flags, together with the inherited editable flag,
 * decide which actions are enabled. The actions come in a fixed order: a group of properties,
 * label, appearance and breakdowns, then copy and paste, appearance, placement and remove. The
 * breakdowns sub menu asks the symbol for its breakdown models only when it opens.
 */
package se.pelrabex.mt.shell.modeling.menu;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.ui.LazyModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The context menu of a single selected symbol.
 */
class SingleVertexSelectionContextMenu extends AbstractContextMenu {

    private final MTCompleteVertex vertex;

    private final boolean symbolReadable;

    private final boolean symbolWritable;

    SingleVertexSelectionContextMenu(Selection selection) {
        super(selection);
        // The selection must hold at least one vertex; an empty one makes iterator().next() throw
        // NoSuchElementException. Any further vertices are ignored.
        vertex = selection.getVertices().iterator().next();

        MTCompleteSymbol symbol = vertex.getSymbol();
        MTUser currentUser = ExtensionFramework.getStore().getCurrentUser();
        symbolReadable = symbol.canUserRead(currentUser);
        // Writing needs both the user's write right and a symbol that is not revision locked. Both
        // flags are fixed at construction, so changes made while the menu is open do not show in
        // it.
        symbolWritable = symbol.canUserWrite(currentUser) && !symbol.isRevisionLocked();
    }

    @Override
    public String getTitle() {
        return langBundle.getString("Object");
    }

    @Override
    protected List<ModelingAction> createModelingActionsImpl(Point p) {
        List<ModelingAction> actions = new ArrayList<>();

        List<ModelingAction> first = new ArrayList<>();
        first.add(createPropertiesAction(symbolReadable));
        // The label can be edited only when the menu is editable and the symbol is writable.
        // Readable alone is not enough.
        first.add(createEditLabelAction(p, editable && symbolWritable));
        first.add(createAppearanceAction());
        // For vertices that fail the check, the breakdowns entry is left out of the menu rather
        // than shown disabled.
        if (isBreakdownEnabled()) {
            first.add(createBreakdownsAction());
        }
        actions.add(new ModelingActionGroup(first, true));

        actions.add(new ModelingActionGroup(buildCopyPasteGroup(symbolReadable), true));
        actions.add(new ModelingActionGroup(buildAppearanceActions(), editable));
        actions.add(new ModelingActionGroup(buildPlacementActions(), editable));
        actions.add(createRemoveAction());

        return actions;
    }

    @Override
    protected boolean isBreakdownEnabled() {
        // Text vertices and vertices that are already breakdown symbols get no breakdowns sub
        // menu. The vertex's type ID must match "TEXT" exactly.
        return !"TEXT".equals(vertex.getType().getID()) && !vertex.isBreakdownSymbol();
    }

    /**
     * The breakdowns of the symbol, loaded when the sub menu opens, followed
     * by the sub menu that creates a new one.
     */
    private ModelingAction createBreakdownsAction() {
        Icon icon = new HiDpiIcon(URLS.createURL("icon:t24/nav_down.png"));
        return new LazyModelingActionGroup(langBundle.getString("Breakdowns.title"), icon, true) {
            @Override
            public List<ModelingAction> loadChildren() throws Exception {
                List<ModelingAction> result = new ArrayList<>();
                ModelingActionGroup modelsGroup = new ModelingActionGroup(true);

                // The model the vertex sits in is skipped, so the list never offers to open the
                // model already being edited.
                for (MTModelHeader model : vertex.getSymbol().findBreakdownHeaders()) {
                    if (!model.equals(vertex.getModel())) {
                        modelsGroup.addModelingAction(createOpenAction(model));
                    }
                }

                // An empty group is dropped, so a symbol with no other breakdown models shows only
                // the entry that creates one.
                if (!modelsGroup.getChildren().isEmpty()) {
                    result.add(modelsGroup);
                }

                // The entry for a new breakdown always comes last and is enabled only when the
                // menu is editable.
                result.add(createNewBreakdownAction(editable));
                return result;
            }
        };
    }

    private ModelingAction createAppearanceAction() {
        Action a = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Enabled only when the menu is editable, as passed to populateAction below.
                controller.editVertexAppearance();
            }
        };
        populateAction(a, langBundle.getString("Appearance") + "...", null, "painters_palette.png", null, editable);
        return new ModelingAction(a);
    }

    private ModelingAction createOpenAction(MTModelHeader model) {
        Action a = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                controller.getShell().open(model);
            }
        };
        // Each open entry is titled with the model's title and is always enabled, even in a
        // read-only menu.
        populateAction(a, model.getTitle(), null, null, null, true);
        return new ModelingAction(a);
    }
}
