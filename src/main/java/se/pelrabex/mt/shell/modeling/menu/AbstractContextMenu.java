package se.pelrabex.mt.shell.modeling.menu;

import galvovan.language.Babel;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.rule.ModelingRules.Result;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModel.DepthPosition;
import se.pelrabex.mt.shell.modeling.impl.DefaultBreakdownsModel;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingController;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.dnd.ClipboardImageFormat;
import se.pelrabex.mt.shell.modeling.impl.dnd.ModelingClipboardHandler;
import se.pelrabex.mt.shell.renderutil.ImageRendererUtil;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The context menu of the modeling view. {@link #create} picks the menu that
 * fits the current selection: the model menu when nothing is selected, the
 * object menu for one symbol, the relation menu for one relation, and the
 * menu for several elements otherwise. The subclasses put their menus
 * together from the actions built here, which work on the selection through
 * the controller and its model.
 */
public abstract class AbstractContextMenu {

    private static final Logger LOG = Logger.getLogger(AbstractContextMenu.class.getName());

    private static final Dimension ICON_SIZE = new Dimension(16, 16);

    /** The controller of the view the menu is shown in. */
    protected DefaultModelingController controller;

    /** The language bundle of the menu texts. */
    protected ResourceBundle langBundle;

    /** The selection the menu acts on. */
    protected Selection selection;

    /** Whether the model can be changed. */
    protected boolean editable;

    /**
     * @param selection the selection the menu acts on
     */
    protected AbstractContextMenu(Selection selection) {
        this.selection = selection;
        this.langBundle = Babel.getInstance().getLanguageBundle();
    }

    /**
     * Creates the context menu for the controller's current selection.
     *
     * @param controller the controller of the view the menu is shown in
     * @param modelPoint where in the model the menu is opened; the actions
     * get it again through {@link #createModelingActions(Point)}
     * @return the menu, or null if there is nothing to show
     */
    public static AbstractContextMenu create(DefaultModelingController controller, Point modelPoint) {
        Selection selection = controller.getSelectionModel().getCurrentSelection();
        if (selection == null) {
            return null;
        }

        AbstractContextMenu menu;
        if (selection.getVertices().isEmpty() && selection.getEdges().isEmpty()) {
            menu = new EmptySelectionContextMenu(selection);
        } else if (selection.isSingleEdgeSelection()) {
            menu = new SingleEdgeSelectionContextMenu(selection);
        } else if (selection.isSingleVertexSelection()) {
            menu = new SingleVertexSelectionContextMenu(selection);
        } else {
            menu = new MultipleSelectionContextMenu(selection);
        }
        menu.controller = controller;
        menu.editable = controller.isEditable();
        return menu;
    }

    /**
     * @return the title of the menu
     */
    public abstract String getTitle();

    /**
     * Creates the actions of the menu.
     *
     * @param p where in the model the menu is opened
     * @return the actions, groups and sub menus to show
     */
    public List<ModelingAction> createModelingActions(Point p) {
        return createModelingActionsImpl(p);
    }

    /**
     * @param p where in the model the menu is opened
     * @return the actions of this kind of menu
     */
    protected abstract List<ModelingAction> createModelingActionsImpl(Point p);

    /**
     * @return true if breakdowns can be created from the selection of this
     * menu
     */
    protected abstract boolean isBreakdownEnabled();

    /**
     * Sets the values that menus show for an action.
     *
     * @param a the action
     * @param name the text of the menu item
     * @param description the tool tip, or null
     * @param iconFile the file name of a 16 pixel icon, or null
     * @param shortcut the keyboard shortcut shown beside the item, or null
     * @param enabled whether the action is enabled
     */
    protected void populateAction(Action a, String name, String description, String iconFile,
            KeyboardShortcut shortcut, boolean enabled) {
        a.putValue(Action.NAME, name);
        if (description != null) {
            a.putValue(Action.SHORT_DESCRIPTION, description);
        }
        if (iconFile != null) {
            a.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:t16/" + iconFile)));
        }
        if (shortcut != null) {
            a.putValue(Action.ACCELERATOR_KEY, shortcut.getKeyStroke());
        }
        a.setEnabled(enabled);
    }

    /**
     * @return the number of selected symbols
     */
    protected int getVertexCount() {
        return selection.getVertices().size();
    }

    /**
     * @return the number of selected symbols that are not frozen
     */
    protected int getVertexCountNonFrozen() {
        int count = 0;
        for (MTCompleteVertex vertex : selection.getVertices()) {
            if (!vertex.isFrozen()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Creates the action that opens the properties of the selected symbol or
     * relation, or of the model when nothing is selected.
     *
     * @param enabled whether the action is enabled
     * @return the action
     */
    protected ModelingAction createPropertiesAction(boolean enabled) {
        Object target;
        if (selection.isSingleVertexSelection()) {
            target = selection.getVertices().iterator().next().getSymbol();
        } else if (selection.isSingleEdgeSelection()) {
            target = selection.getEdges().iterator().next();
        } else {
            target = controller.getModel().getModelData();
        }
        Action a = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                controller.getShell().edit(target, "");
            }
        };
        populateAction(a, langBundle.getString("ContextMenu.properties"), null, "document_text.png", null,
                enabled && (!selection.isMultipleSelection() || selection.isEmpty()));
        return new ModelingAction(a);
    }

    /**
     * Creates the sub menu that copies the selection to the clipboard
     * together with an image of it in one of the {@link ClipboardImageFormat}s.
     *
     * @param enabled whether the sub menu is enabled
     * @return the sub menu
     */
    protected ModelingAction createCopySpecialAction(boolean enabled) {
        ModelingActionGroup group = new ModelingActionGroup(langBundle.getString("ContextMenu.copySpecial"),
                null, enabled && !selection.isEmpty());
        group.addModelingAction(createCopyAsAction(ClipboardImageFormat.PNG, "ContextMenu.copyAsPNG"));
        group.addModelingAction(createCopyAsAction(ClipboardImageFormat.BITMAP, "ContextMenu.copyAsBitmap"));
        group.addModelingAction(createCopyAsAction(ClipboardImageFormat.EMF, "ContextMenu.copyAsEMF"));
        group.addModelingAction(createCopyAsAction(ClipboardImageFormat.SVG, "ContextMenu.copyAsSVG"));
        group.addModelingAction(createCopyAsAction(ClipboardImageFormat.FILE, "ContextMenu.copyAsFile"));
        return group;
    }

    /**
     * Creates the sub menu that gives the selected relations another
     * relation type. Types that the modeling rules do not allow between the
     * symbols of a selected relation are disabled.
     *
     * @return the sub menu
     */
    protected ModelingAction createSwitchEdgeTypeAction() {
        ModelingModel model = controller.getModel();
        Collection<MTCompleteEdge> edges = new ArrayList<>(selection.getEdges());
        ModelingActionGroup group = new ModelingActionGroup(langBundle.getString("ContextMenu.relationType"),
                null, editable && !edges.isEmpty());
        DrawableIconFactory icons = controller.getDrawableIconFactory();

        for (EdgeType type : model.getEdgeTypes()) {
            boolean current = !edges.isEmpty();
            boolean allowed = true;
            for (MTCompleteEdge edge : edges) {
                if (!type.equals(edge.getType())) {
                    current = false;
                    Result result = model.canCreateEdge(type, edge.getFrom(), edge.getTo(),
                            Collections.<Point>emptyList());
                    allowed &= result == null || result.isOk();
                }
            }
            Action a = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    perform(getValue(NAME), () -> model.setEdgeType(edges, type));
                }
            };
            populateAction(a, type.getName(Locale.getDefault()), null, null, null, allowed);
            if (icons != null) {
                a.putValue(Action.SMALL_ICON, icons.createDrawableIcon(type, ICON_SIZE));
            }
            a.putValue(Action.SELECTED_KEY, current);
            group.addModelingAction(new ModelingAction(a));
        }
        return group;
    }

    /**
     * Creates the action that reverses the direction of the selected
     * relations.
     *
     * @return the action
     */
    protected ModelingAction createReverse() {
        Action a = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                perform(getValue(NAME), () -> controller.getModel().reverseDirection(selection));
            }
        };
        populateAction(a, langBundle.getString("ContextMenu.reverse"), null, null, null,
                editable && !selection.getEdges().isEmpty());
        return new ModelingAction(a);
    }

    /**
     * Creates the toggle that shows or hides the arrow heads of the selected
     * relations. It is checked when all of them show their arrow.
     *
     * @return the toggle action
     */
    protected ModelingAction createShowArrow() {
        Collection<MTCompleteEdge> edges = new ArrayList<>(selection.getEdges());
        boolean shown = !edges.isEmpty();
        for (MTCompleteEdge edge : edges) {
            shown &= !edge.isHideArrow();
        }
        boolean hide = shown;
        return createToggle("ContextMenu.showArrow", shown, editable && !edges.isEmpty(),
                () -> controller.getModel().setHideArrow(edges, hide));
    }

    /**
     * Creates the toggle that writes relation labels along their line. It
     * applies to the selected relations and to relations drawn from now on.
     *
     * @return the toggle action
     */
    protected Action createLabelRotationToggle() {
        Collection<MTCompleteEdge> edges = new ArrayList<>(selection.getEdges());
        Action a = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean alongLine = !DefaultModelingModel.rotateEdgeLabels;
                DefaultModelingModel.rotateEdgeLabels = alongLine;
                putValue(SELECTED_KEY, alongLine);
                ModelingModel model = controller.getModel();
                for (MTCompleteEdge edge : edges) {
                    edge.setLabelAlongLine(alongLine);
                    edge.queueSave(model.getDefaultErrorHandler());
                }
                controller.getViewComponent().repaint();
            }
        };
        populateAction(a, langBundle.getString("ContextMenu.rotateLabels"), null, null, null, editable);
        a.putValue(Action.SELECTED_KEY, DefaultModelingModel.rotateEdgeLabels);
        return a;
    }

    /**
     * Creates the action that removes the selected symbols and relations
     * from the model, if the modeling rules allow it.
     *
     * @return the action
     */
    protected ModelingAction createRemoveAction() {
        Action a = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeSelection(getValue(NAME));
            }
        };
        populateAction(a, langBundle.getString("ContextMenu.remove"), null, "garbage_can.png", null,
                editable && !selection.isEmpty());
        return new ModelingAction(a);
    }

    /**
     * Creates the action that edits the label of the selected symbol or
     * relation, or of the one at the point when the selection holds no
     * single element.
     *
     * @param p where in the model the menu was opened
     * @param enabled whether the action is enabled
     * @return the action
     */
    protected ModelingAction createEditLabelAction(Point p, boolean enabled) {
        ModelingModel model = controller.getModel();
        MTCompleteVertex vertex = null;
        MTCompleteEdge edge = null;
        if (selection.isSingleVertexSelection()) {
            vertex = selection.getVertices().iterator().next();
        } else if (selection.isSingleEdgeSelection()) {
            edge = selection.getEdges().iterator().next();
        } else if (p != null) {
            vertex = model.getVertex(p, true, Collections.<MTCompleteVertex>emptyList());
            if (vertex == null) {
                edge = model.getEdge(p, true, Collections.<MTCompleteEdge>emptyList());
            }
        }
        MTCompleteVertex labelVertex = vertex;
        MTCompleteEdge labelEdge = edge;

        Action a = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String old = labelVertex != null ? labelVertex.getSymbol().getTitle() : labelEdge.getTitle();
                Object title = JOptionPane.showInputDialog(controller.getViewComponent(),
                        langBundle.getString("ContextMenu.label"), langBundle.getString("ContextMenu.editLabel"),
                        JOptionPane.PLAIN_MESSAGE, null, null, old == null ? "" : old);
                if (title == null || title.toString().equals(old)) {
                    return;
                }
                perform(getValue(NAME), () -> labelVertex != null
                        ? model.setVertexTitle(labelVertex, title.toString())
                        : model.setEdgeTitle(labelEdge, title.toString()));
            }
        };
        populateAction(a, langBundle.getString("ContextMenu.editLabel"), null, "text.png", null,
                enabled && (vertex != null || edge != null));
        return new ModelingAction(a);
    }

    /**
     * Creates the sub menu of one breakdown of a relation: it opens the
     * breakdown model or removes it as a breakdown of the relation.
     *
     * @param edge the relation that is broken down
     * @param model the breakdown model
     * @param enabled whether the breakdown can be removed
     * @return the sub menu
     */
    protected ModelingAction createModelBreakdownAction(MTCompleteEdge edge, MTModelHeader model,
            boolean enabled) {
        DrawableIconFactory icons = controller.getDrawableIconFactory();
        Icon icon = icons == null || model.getType() == null ? null
                : icons.createDrawableIcon(model.getType(), ICON_SIZE);
        ModelingActionGroup group = new ModelingActionGroup(model.getTitle(), icon, true);

        Action open = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                controller.getShell().open(model);
            }
        };
        populateAction(open, langBundle.getString("ContextMenu.openBreakdown"), null, null, null, true);
        group.addModelingAction(new ModelingAction(open));

        Action remove = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                perform(getValue(NAME), () -> createBreakdownsModel().removeBreakdown(model, edge));
            }
        };
        populateAction(remove, langBundle.getString("ContextMenu.removeBreakdown"), null, null, null, enabled);
        group.addModelingAction(new ModelingAction(remove));
        return group;
    }

    /**
     * Creates the sub menu that breaks the selected symbol or relation down
     * into a new model of a chosen model type, and opens that model.
     *
     * @param enabled whether the sub menu is enabled
     * @return the sub menu
     */
    protected ModelingAction createNewBreakdownAction(boolean enabled) {
        MTCompleteVertex vertex = selection.isSingleVertexSelection()
                ? selection.getVertices().iterator().next() : null;
        MTCompleteEdge edge = selection.isSingleEdgeSelection()
                ? selection.getEdges().iterator().next() : null;
        ModelingActionGroup group = new ModelingActionGroup(langBundle.getString("ContextMenu.newBreakdown"),
                null, enabled && isBreakdownEnabled() && (vertex != null || edge != null));
        if (vertex == null && edge == null) {
            return group;
        }

        DrawableIconFactory icons = controller.getDrawableIconFactory();
        Locale locale = Locale.getDefault();
        List<ModelType> types = new ArrayList<>(new ExtensionsHelperImpl(ExtensionFramework.getContext())
                .getModelTypes());
        types.sort(Comparator.comparing((ModelType t) -> String.valueOf(t.getName(locale))));
        for (ModelType type : types) {
            Action a = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    perform(getValue(NAME), () -> {
                        DefaultBreakdownsModel breakdowns = createBreakdownsModel();
                        MTModelHeader created = vertex != null
                                ? breakdowns.createBreakdown(type, vertex)
                                : breakdowns.createBreakdown(type, edge);
                        controller.getShell().open(created);
                    });
                }
            };
            populateAction(a, type.getName(locale), null, null, null, true);
            if (icons != null) {
                a.putValue(Action.SMALL_ICON, icons.createDrawableIcon(type, ICON_SIZE));
            }
            group.addModelingAction(new ModelingAction(a));
        }
        return group;
    }

    /**
     * Builds the cut, copy, copy special and paste actions for selected
     * symbols.
     *
     * @param symbolReadable false if the user may not read some selected
     * symbol, which then can't be copied
     * @return the actions
     */
    protected List<ModelingAction> buildCopyPasteGroup(boolean symbolReadable) {
        boolean hasVertices = !selection.getVertices().isEmpty();
        List<ModelingAction> actions = new ArrayList<>();

        Action cut = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (perform(getValue(NAME), () -> copyToClipboard(2, null))) {
                    removeSelection(getValue(NAME));
                }
            }
        };
        populateAction(cut, langBundle.getString("ContextMenu.cut"), null, null, null,
                editable && symbolReadable && hasVertices);
        actions.add(new ModelingAction(cut));

        Action copy = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                perform(getValue(NAME), () -> copyToClipboard(1, null));
            }
        };
        populateAction(copy, langBundle.getString("ContextMenu.copy"), null, "clipboard_add.png", null,
                symbolReadable && hasVertices);
        actions.add(new ModelingAction(copy));

        actions.add(createCopySpecialAction(symbolReadable));

        Action paste = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                controller.paste();
            }
        };
        populateAction(paste, langBundle.getString("Paste"), null, "clipboard_paste.png", KeyboardShortcut.PASTE,
                editable && controller.canPaste());
        actions.add(new ModelingAction(paste));
        return actions;
    }

    /**
     * Builds the actions that change how the selected symbols look: label
     * visibility and placement, proportions and default sizes.
     *
     * @return the actions
     */
    protected List<ModelingAction> buildAppearanceActions() {
        ModelingModel model = controller.getModel();
        Collection<MTCompleteVertex> vertices = new ArrayList<>(selection.getVertices());
        boolean any = !vertices.isEmpty();
        boolean labelsVisible = any;
        boolean labelsHideable = any;
        boolean labelsCentered = any;
        boolean proportionsLocked = any;
        for (MTCompleteVertex vertex : vertices) {
            labelsVisible &= model.isLabelVisible(vertex);
            labelsHideable &= model.isLabelHideable(vertex);
            labelsCentered &= vertex.isCenterLabel();
            proportionsLocked &= vertex.isLockedProportions();
        }
        boolean showLabels = !labelsVisible;
        boolean centerLabels = !labelsCentered;
        boolean lockProportions = !proportionsLocked;

        List<ModelingAction> actions = new ArrayList<>();
        actions.add(createToggle("ContextMenu.showLabel", labelsVisible, editable && labelsHideable,
                () -> model.setShowLabels(vertices, showLabels)));
        actions.add(createToggle("ContextMenu.centerLabel", labelsCentered, editable && any,
                () -> model.setCenterLabels(vertices, centerLabels)));
        actions.add(createToggle("ContextMenu.lockProportions", proportionsLocked, editable && any,
                () -> model.setLockProportions(vertices, lockProportions)));

        Action defaultSize = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                perform(getValue(NAME), () -> model.setDefaultSize(selection));
            }
        };
        populateAction(defaultSize, langBundle.getString("ContextMenu.defaultSize"), null, null, null,
                any && model.canSetDefaultSize(selection));
        actions.add(new ModelingAction(defaultSize));

        Action defaultLabel = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                perform(getValue(NAME), () -> model.setDefaultLabelSize(selection));
            }
        };
        populateAction(defaultLabel, langBundle.getString("ContextMenu.defaultLabelPosition"), null, null, null,
                editable && any);
        actions.add(new ModelingAction(defaultLabel));
        return actions;
    }

    /**
     * Builds the actions that place the selected symbols: freezing them,
     * aligning them to the grid and moving them in front of or behind other
     * symbols.
     *
     * @return the actions
     */
    protected List<ModelingAction> buildPlacementActions() {
        ModelingModel model = controller.getModel();
        boolean any = !selection.getVertices().isEmpty();
        boolean frozen = any;
        for (MTCompleteVertex vertex : selection.getVertices()) {
            frozen &= vertex.isFrozen();
        }
        boolean freeze = !frozen;

        List<ModelingAction> actions = new ArrayList<>();
        actions.add(createToggle("ContextMenu.freeze", frozen, editable && any,
                () -> model.setFreeze(selection, freeze)));

        Action grid = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                perform(getValue(NAME), () -> model.setAlignToGrid(selection));
            }
        };
        populateAction(grid, langBundle.getString("ContextMenu.alignToGrid"), null, null, null,
                editable && getVertexCountNonFrozen() > 0);
        actions.add(new ModelingAction(grid));

        ModelingActionGroup order = new ModelingActionGroup(langBundle.getString("ContextMenu.order"), null,
                editable && any);
        order.addModelingAction(createDepthAction(DepthPosition.OUTERMOST, "ContextMenu.bringToFront"));
        order.addModelingAction(createDepthAction(DepthPosition.NEXT_OUTWARD, "ContextMenu.bringForward"));
        order.addModelingAction(createDepthAction(DepthPosition.NEXT_INWARD, "ContextMenu.sendBackward"));
        order.addModelingAction(createDepthAction(DepthPosition.INNERMOST, "ContextMenu.sendToBack"));
        actions.add(order);
        return actions;
    }

    /**
     * Builds the copy special sub menu for selected relations.
     *
     * @return the actions
     */
    protected List<ModelingAction> buildCopySpecialGroup() {
        List<ModelingAction> actions = new ArrayList<>();
        actions.add(createCopySpecialAction(editable));
        return actions;
    }

    private ModelingAction createCopyAsAction(ClipboardImageFormat format, String key) {
        Action a = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                perform(getValue(NAME), () -> copyToClipboard(1, format));
            }
        };
        populateAction(a, langBundle.getString(key), null, null, null, true);
        return new ModelingAction(a);
    }

    /**
     * Moves the selected symbols in front of or behind the others, keeping
     * their order among themselves.
     */
    private ModelingAction createDepthAction(DepthPosition position, String key) {
        Action a = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                List<MTCompleteVertex> vertices = new ArrayList<>(selection.getVertices());
                Comparator<MTCompleteVertex> byZ = Comparator.comparingInt(MTCompleteVertex::getZOrder);
                boolean outward = position == DepthPosition.OUTERMOST || position == DepthPosition.NEXT_OUTWARD;
                boolean stepwise = position == DepthPosition.NEXT_OUTWARD || position == DepthPosition.NEXT_INWARD;
                // The symbol moved last ends up outermost (innermost), so the
                // front (back) one goes last; single steps start at the far end
                vertices.sort(outward != stepwise ? byZ : byZ.reversed());
                perform(getValue(NAME), () -> {
                    CompoundEdit edits = new CompoundEdit();
                    for (MTCompleteVertex vertex : vertices) {
                        edits.addEdit(controller.getModel().moveOnDepth(vertex, position));
                    }
                    edits.end();
                    return edits;
                });
            }
        };
        populateAction(a, langBundle.getString(key), null, null, null, editable);
        return new ModelingAction(a);
    }

    private ModelingAction createToggle(String key, boolean selected, boolean enabled,
            Supplier<UndoableEdit> toggle) {
        Action a = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                perform(getValue(NAME), toggle);
            }
        };
        populateAction(a, langBundle.getString(key), null, null, null, enabled);
        a.putValue(Action.SELECTED_KEY, selected);
        return new ModelingAction(a);
    }

    /**
     * Removes the selected symbols and relations, if the modeling rules
     * allow it.
     */
    private void removeSelection(Object actionName) {
        ModelingModel model = controller.getModel();
        List<MTCompleteVertex> vertices = new ArrayList<>(selection.getVertices());
        List<MTCompleteEdge> edges = new ArrayList<>(selection.getEdges());
        Result result = model.canRemove(vertices, edges);
        if (result != null && !result.isOk()) {
            showError(actionName, langBundle.getString("ContextMenu.removeNotAllowed"));
            return;
        }
        perform(actionName, () -> {
            controller.getSelectionModel().clearSelection();
            return model.remove(vertices, edges);
        });
    }

    /**
     * Puts the selected symbols and relations, and the relations between the
     * selected symbols, on the clipboard.
     *
     * @param action 1 to copy, 2 to move (cut)
     * @param format the image format to add, or null for none
     */
    private void copyToClipboard(int action, ClipboardImageFormat format) {
        List<MTCompleteVertex> vertices = new ArrayList<>(selection.getVertices());
        Set<MTCompleteEdge> edges = new LinkedHashSet<>(selection.getEdges());
        for (MTCompleteEdge edge : controller.getModel().getModelData().getEdges()) {
            if (vertices.contains(edge.getFrom()) && vertices.contains(edge.getTo())) {
                edges.add(edge);
            }
        }
        MTStore store = ExtensionFramework.getStore();
        ImageRendererUtil renderer = new ImageRendererUtil(ExtensionFramework.getService(RendererService.class),
                store.getCurrentRepository(), controller.getModel().getLanguage());
        new ModelingClipboardHandler(renderer).setClipboardContents(action, format, vertices, new ArrayList<>(edges));
    }

    private DefaultBreakdownsModel createBreakdownsModel() {
        return new DefaultBreakdownsModel(ExtensionFramework.getStore());
    }

    /**
     * Runs an edit of the model and puts it on the controller's undo stack.
     */
    private boolean perform(Object actionName, Supplier<UndoableEdit> edit) {
        return perform(actionName, () -> controller.addEdit(edit.get()));
    }

    /**
     * Runs the work of an action, telling the user if it fails.
     *
     * @return true if the work was done
     */
    private boolean perform(Object actionName, Runnable work) {
        try {
            work.run();
            return true;
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Context menu action failed: " + actionName, ex);
            showError(actionName, langBundle.getString("ContextMenu.failed"));
            return false;
        }
    }

    private void showError(Object actionName, String message) {
        JOptionPane.showMessageDialog(controller.getViewComponent(), message, String.valueOf(actionName),
                JOptionPane.ERROR_MESSAGE);
    }
}
