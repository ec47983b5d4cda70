/*
 * Turns input on a modeling view into model edits by running a small state machine across mouse
 * press, drag and release. Each mouse and key event reaches the enabled view decorators first, in
 * list order; only when none takes it does the controller act, according to the active symbol or
 * relation tool, the relation being drawn, or the drag state set at press time. Changes are
 * gathered in CompoundEdits and committed to one UndoManager, and every change of that manager is
 * followed by a call that sets the enabled state of the undo and redo actions. A model listener
 * keeps the selection and the tool bar in step with the model: it prunes vanished elements, and it
 * clears the selection and history on load.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.MethodSupport;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.colors.VertexAppearanceEditor;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.server.Pair;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.shell.modeling.ValidationException;
import se.pelrabex.mt.shell.modeling.impl.decorators.ActionDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.BreakdownDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.InfoDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.ModelingViewSettings;
import se.pelrabex.mt.shell.modeling.impl.decorators.QuickDrawDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.SnapDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.TranslationDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecoratorFilter;
import se.pelrabex.mt.shell.modeling.impl.dnd.ClipboardImageFormat;
import se.pelrabex.mt.shell.modeling.impl.dnd.ModelingClipboardHandler;
import se.pelrabex.mt.shell.modeling.menu.AbstractContextMenu;
import se.pelrabex.mt.shell.modeling.selection.SelectionEvent;
import se.pelrabex.mt.shell.modeling.selection.SelectionListener;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.workflow.WorkflowTransitionPopup;

/**
 * The controller of a modeling page. It turns the mouse and keyboard input on
 * the modeling view into changes of the modeling model (selection, moving,
 * resizing, drawing symbols and relations, the clipboard, undo and redo),
 * owns the view decorators, builds the tool bar and sets the zoom of the view.
 * Input is offered to the enabled view decorators first.
 */
public class DefaultModelingController {

    private static final Logger LOG = Logger.getLogger(DefaultModelingController.class.getName());

    /**
     * The router that getDefaultRouter prefers; when no installed router has this ID the first
     * installed one is used, and with none installed relations cannot be drawn at all.
     */
    private static final String DEFAULT_ROUTER_ID = "se.pelrabex.mt.router.def.router";

    /** The zoom levels, in percent, that zooming in and out steps through. */
    private static final int[] ZOOM_STEPS = {10, 25, 50, 75, 100, 125, 150, 200, 300, 400, 600, 800, 1200, 1600};
    /**
     * These bounds match the first and last entries of ZOOM_STEPS; zoomTo clamps any request into
     * them, so 2000 becomes 1600 and 5 becomes 10.
     */
    private static final int MIN_ZOOM = 10;
    private static final int MAX_ZOOM = 1600;

    /** Sizes in view pixels: resize handles, hit tolerance and the distance that starts a drag. */
    private static final int HANDLE_SIZE = 8;
    /**
     * Used by findControlPoint as a distance from a bend point; like the other sizes here it goes
     * through modelUnits, so it is measured in model units at the current zoom and is never below
     * 1.
     */
    private static final int HIT_TOLERANCE = 5;
    /**
     * Compared with the distance between the press point and the current mouse point, both in view
     * pixels, so the threshold does not change with the zoom.
     */
    private static final int DRAG_THRESHOLD = 3;

    /** A symbol tool dragged over a smaller area places one symbol instead of several. */
    private static final int MULTI_ADD_MINIMUM = 20;

    /**
     * Symbol and relation tool icons are requested as squares of this size from the icon factory.
     */
    private static final int TOOL_ICON_SIZE = 24;

    /**
     * What a left press has started and what the following drag and release will finish: moving
     * the selection, a bend point or a segment; resizing with a handle; selecting by rectangle; or
     * placing symbols with the symbol tool.
     */
    private enum Drag {
        NONE, MOVE, RESIZE, RUBBER_BAND, PLACE
    }

    /**
     * Fetched once, when the controller is created; every tooltip and error message of this
     * controller is read from this bundle.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * Supplies the snap manager that the snap decorator, the view settings popup and toggleGrid
     * use.
     */
    private final ShellImpl shell;
    private final DefaultModelingModel model;
    private final DefaultModelingView view;
    /**
     * The same selection model the constructor was given; the controller mutates it directly and
     * also listens to it to keep the align action up to date.
     */
    private final DefaultSelectionModel selectionModel;
    private final MTRepository repository;
    private final ModelingClipboardHandler clipboard;
    private final DefaultBreakdownsModel breakdowns;
    /**
     * May be null; the tool bar then has no attribute table group.
     */
    private final ModelingActionGroup toggleAttributeTableGroup;

    /**
     * Decides which decorators are enabled; enabledDecorators asks it on every event, and its
     * change listener repaints the view.
     */
    private final ViewDecoratorFilter decoratorFilter = new ViewDecoratorFilter();
    /**
     * Fixed when the controller is built and unmodifiable; its order is the order in which enabled
     * decorators get the chance to consume events, so an earlier decorator that takes a press
     * hides it from later ones and from the controller.
     */
    private final List<ViewDecorator> decorators;
    /**
     * Holds the model edits made through addEdit; the controller itself must call
     * undoStateListener after changing it, since nothing in this class listens to the manager.
     */
    private final UndoManager undoManager = new UndoManager();

    private final Action undoAction;
    private final Action redoAction;
    /**
     * The four popup actions create a new popup each time they are triggered, through the supplier
     * given to createPopupAction.
     */
    private final Action zoomAction;
    private final Action settingsAction;
    private final Action workflowAction;
    /**
     * Enabled only while canAlign holds, which selectionListener re-checks on every selection
     * change.
     */
    private final Action alignAction;
    /** The tool bar actions of the symbol and relation tools, keyed by SymbolVariant or EdgeType. */
    private final Map<Object, Action> toolActions = new HashMap<>();

    /**
     * May be null; rebuildToolBar then offers no tools, and the relation, variant and edge editors
     * are not opened.
     */
    private DrawableIconFactory iconFactory;
    private WidgetFactory widgetFactory;
    /**
     * The list setters store a copy, or an empty list for null, so these fields are never null and
     * later changes to the caller's lists do not reach the controller.
     */
    private List<EdgeRouter> edgeRouters = Collections.emptyList();
    private List<DrawableFactory> drawableFactories = Collections.emptyList();
    private List<ModelingLookAndFeel> lafs = Collections.emptyList();
    private List<ModelListener> modelListeners = Collections.emptyList();
    private List<ModelingActionProvider> actionProviders = Collections.emptyList();
    private List<ModelingRules> modelingRules = Collections.emptyList();

    /** The active tool: a symbol variant to place, or a relation type to draw. */
    private SymbolVariant symbolTool;
    /**
     * At most one of symbolTool and edgeTool is set: selectTool assigns both from one argument, so
     * choosing either tool clears the other.
     */
    private EdgeType edgeTool;

    /** The relation being drawn, its type (null: ask when it is closed) and its router. */
    private DefaultEdgePrototype edgePrototype;
    private EdgeType edgePrototypeType;
    private EdgeRouter edgePrototypeRouter;

    /**
     * Set on press, advanced by drags and reset on release or cancel; modelListener skips pruning
     * the selection while it is not NONE.
     */
    private Drag drag = Drag.NONE;
    /**
     * Becomes true only once the mouse has moved DRAG_THRESHOLD pixels, and the model move or
     * resize is started only then, so a plain click never opens a move or resize in the model and
     * cancelInteraction knows whether one needs cancelling.
     */
    private boolean dragStarted;
    /**
     * Taken from the Alt key when the move actually starts, not at press time, and passed to every
     * move step.
     */
    private boolean dragCopy;
    /**
     * Set by pressSelect when a resize handle is hit and used for the whole resize drag.
     */
    private ModelingModel.Direction resizeDirection;
    private Point pressViewPoint;
    /**
     * Also used by getPasteLocation as a fallback target while the mouse is outside the view.
     */
    private Point pressModelPoint;
    /** The model point the current resize has reached. */
    private Point lastDragModelPoint;
    /** The mouse position on the view component, null while the mouse is outside. */
    private Point lastViewPoint;

    /**
     * Called directly after every change of the undo manager, including discardAllEdits, which
     * would otherwise leave the actions showing the old state.
     */
    private final UndoableStateListener undoStateListener = new UndoableStateListener() {
        @Override
        public void undoableStateChanged() {
            undoAction.setEnabled(undoManager.canUndo());
            redoAction.setEnabled(undoManager.canRedo());
        }
    };

    /**
     * Alignment needs at least two unfrozen selected symbols in an editable model, so the action
     * is re-evaluated on every selection change.
     */
    private final SelectionListener selectionListener = new SelectionListener() {
        @Override
        public void selectionChanged(SelectionEvent evt) {
            alignAction.setEnabled(canAlign());
        }
    };

    /**
     * Enabling or disabling a decorator changes what is painted, so the view is repainted.
     */
    private final ChangeListener filterListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent evt) {
            view.repaint();
        }
    };

    /**
     * Keeps the selection, undo history and tool bar consistent with the model's events.
     */
    private final ModelingModelListener modelListener = new ModelingModelAdapter() {
        @Override
        public void modelChanged(ModelingModelEvent evt) {
            // During a drag the model changes at every step; pruning waits until no drag is under
            // way so the elements being moved or resized are not taken out of the selection
            // mid-drag.
            if (drag == Drag.NONE) {
                pruneSelection();
            }
            view.repaint();
        }

        // The selection and the undo history refer to the objects of the
        // model as read before.
        @Override
        public void modelLoaded(ModelingModelEvent evt) {
            selectionModel.clearSelection();
            undoManager.discardAllEdits();
            undoStateListener.undoableStateChanged();
            // The set of tools depends on isEditable and on the model's symbol and relation types,
            // which the newly loaded model may change.
            rebuildToolBar();
        }

        @Override
        public void symbolTypesChanged(ModelingModelEvent evt) {
            rebuildToolBar();
        }

        @Override
        public void edgeTypesChanged(ModelingModelEvent evt) {
            rebuildToolBar();
        }

        @Override
        public void languageChanged(ModelingModelEvent evt) {
            rebuildToolBar();
        }
    };

    /**
     * One adapter serves as mouse, motion and wheel listener; the constructor registers it for all
     * three and dispose removes it from all three.
     */
    private final MouseAdapter mouseHandler = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            handleMousePressed(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            handleMouseReleased(e);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            handleMouseDragged(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            handleMouseMoved(e);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // Clearing this makes zooming fall back to the centre of the visible area and pasting
            // fall back to the last press point or the visible corner.
            lastViewPoint = null;
            if (symbolTool != null) {
                // Hides the symbol placement preview that handleMouseMoved draws under the mouse.
                view.setSymbolPrototype(null, null);
            }
            // Decorators may show hover effects for the pointer; with the pointer gone they are
            // told to drop them.
            for (ViewDecorator d : enabledDecorators()) {
                d.stopHover();
            }
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            handleMouseWheel(e);
        }
    };

    /**
     * Registered in the constructor and removed in dispose; it only receives keys while the view
     * component has focus.
     */
    private final KeyAdapter keyHandler = new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
            handleKeyPressed(e);
        }
    };

    /**
     * @param shell the shell
     * @param model the model shown on the page
     * @param view the view the model is drawn in
     * @param sel the selection of the page
     * @param icons creates the icons of symbol and relation types
     * @param repo the repository of the model
     * @param clipboard copies and pastes symbols and relations
     * @param breakdowns creates and finds breakdowns
     * @param toggleAttributeTableGroup the tool bar group that shows or hides the attribute table
     */
    public DefaultModelingController(ShellImpl shell, DefaultModelingModel model, DefaultModelingView view,
            DefaultSelectionModel sel, DrawableIconFactory icons, MTRepository repo,
            ModelingClipboardHandler clipboard, DefaultBreakdownsModel breakdowns,
            ModelingActionGroup toggleAttributeTableGroup) {
        this.shell = shell;
        this.model = model;
        this.view = view;
        this.selectionModel = sel;
        this.iconFactory = icons;
        this.repository = repo;
        this.clipboard = clipboard;
        this.breakdowns = breakdowns;
        this.toggleAttributeTableGroup = toggleAttributeTableGroup;

        undoAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                undo();
            }
        };
        // Undo and redo get only a tooltip and an icon; initToolAction sets an empty name so the
        // button shows the icon alone.
        initToolAction(undoAction, langBundle.getString("DefaultModelingController.undo"), "icon:t24/undo.png");
        redoAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                redo();
            }
        };
        initToolAction(redoAction, langBundle.getString("DefaultModelingController.redo"), "icon:t24/redo.png");
        // Each supplier builds a new popup when the action fires; the view settings popup gets the
        // snap manager, the view and the decorator filter so it can change all three.
        zoomAction = createPopupAction(langBundle.getString("DefaultModelingController.zoom"),
                "icon:t24/magnifying_glass.png", () -> new ZoomView(this));
        settingsAction = createPopupAction(langBundle.getString("DefaultModelingController.viewSettings"),
                "icon:t24/table_options.png",
                () -> new ModelingViewSettings(this, shell.getSnapManager(), view, decoratorFilter));
        workflowAction = createPopupAction(langBundle.getString("DefaultModelingController.workflow"),
                "icon:t24/document_certificate.png",
                () -> new WorkflowTransitionPopup(shell, model, ExtensionFramework.getStore().getCurrentUser()));
        // createAlignEditor returns null when aligning is not possible, and the popup action then
        // does nothing.
        alignAction = createPopupAction(langBundle.getString("AlignEditor.align"),
                "icon:t24/table_selection_row.png", this::createAlignEditor);
        // Both history actions start disabled because the undo manager is empty, and align starts
        // disabled until the selection changes.
        undoStateListener.undoableStateChanged();
        alignAction.setEnabled(false);

        // The action and quick draw decorators refer to each other, so both are created and linked
        // before the list is built.
        ActionDecorator actionDecorator = new ActionDecorator(this, view);
        QuickDrawDecorator quickDrawDecorator = new QuickDrawDecorator(this, view);
        actionDecorator.setQuickDrawDecorator(quickDrawDecorator);
        quickDrawDecorator.setActionDecorator(actionDecorator);
        // The order here is the order decorators see events in and, as getDecorators states, the
        // painting order.
        decorators = Collections.unmodifiableList(Arrays.asList(
                actionDecorator,
                new BreakdownDecorator(this, view),
                new InfoDecorator(this),
                quickDrawDecorator,
                new SnapDecorator(shell.getSnapManager()),
                new TranslationDecorator(this)));
        // At this point lafs and modelingRules are still the empty lists set by the field
        // initialisers; the setters pass the real lists on later.
        for (ViewDecorator d : decorators) {
            d.setLookAndFeels(lafs);
            d.setIconFactory(icons);
            d.setModelingRules(modelingRules);
        }
        // The view needs the filter as well as the list, so it can skip disabled decorators when
        // painting.
        view.setViewDecorators(decorators, decoratorFilter);
        decoratorFilter.addChangeListener(filterListener);

        JComponent c = view.getViewComponent();
        // The view component must be focusable for keyHandler to receive keys; presses and tool
        // changes request focus for it.
        c.setFocusable(true);
        c.addMouseListener(mouseHandler);
        c.addMouseMotionListener(mouseHandler);
        c.addMouseWheelListener(mouseHandler);
        c.addKeyListener(keyHandler);
        model.addModelingModelListener(modelListener);
        selectionModel.addSelectionListener(selectionListener);

        // Builds the initial tool bar from the model's edit state and types as they are now; later
        // changes rebuild it through the setters and the model listener.
        rebuildToolBar();
    }

    /**
     * Reloads the model from the store. The undo history is dropped, since
     * its edits refer to the replaced model objects.
     */
    public void reload() {
        // Cancelled first so that a move or resize in progress is cancelled in the model before it
        // is reloaded.
        cancelInteraction();
        selectionModel.clearSelection();
        undoManager.discardAllEdits();
        undoStateListener.undoableStateChanged();
        model.reload();
        rebuildToolBar();
        // The tool bar is rebuilt after the reload because the edit state and the types may differ
        // in the reloaded model.
        view.refresh();
    }

    /**
     * Detaches the controller from the view, the model and the selection.
     */
    public void dispose() {
        // Any drag, relation drawing or tool is cancelled while the listeners are still attached,
        // then every listener the constructor added is removed.
        cancelInteraction();
        JComponent c = view.getViewComponent();
        c.removeMouseListener(mouseHandler);
        c.removeMouseMotionListener(mouseHandler);
        c.removeMouseWheelListener(mouseHandler);
        c.removeKeyListener(keyHandler);
        model.removeModelingModelListener(modelListener);
        selectionModel.removeSelectionListener(selectionListener);
        decoratorFilter.removeChangeListener(filterListener);
        decoratorFilter.dispose();
        // Drops the undo history, whose edits refer to this controller's model.
        undoManager.discardAllEdits();
    }

    public void setWidgetFactory(WidgetFactory factory) {
        this.widgetFactory = factory;
    }

    /**
     * The decorators and the tool bar icons come from this factory, so both are updated.
     */
    public void setDrawableIconFactory(DrawableIconFactory factory) {
        this.iconFactory = factory;
        for (ViewDecorator d : decorators) {
            d.setIconFactory(factory);
        }
        rebuildToolBar();
    }

    public void setEdgeRouters(List<EdgeRouter> routers) {
        // A copy is stored; the tool bar is rebuilt because relation tools appear only when
        // getDefaultRouter finds a router.
        this.edgeRouters = routers == null ? Collections.emptyList() : new ArrayList<>(routers);
        rebuildToolBar();
    }

    public void setDrawableFactories(List<DrawableFactory> factories) {
        this.drawableFactories = factories == null ? Collections.emptyList() : new ArrayList<>(factories);
    }

    public void setModelingLookAndFeels(List<ModelingLookAndFeel> lafs) {
        // Decorators are given the stored copy, not the caller's list.
        this.lafs = lafs == null ? Collections.emptyList() : new ArrayList<>(lafs);
        for (ViewDecorator d : decorators) {
            d.setLookAndFeels(this.lafs);
        }
    }

    public void setModelListeners(List<ModelListener> listeners) {
        this.modelListeners = listeners == null ? Collections.emptyList() : new ArrayList<>(listeners);
    }

    public void setActionProviders(List<ModelingActionProvider> providers) {
        this.actionProviders = providers == null ? Collections.emptyList() : new ArrayList<>(providers);
    }

    public void setModelingRules(List<ModelingRules> rules) {
        // Like the look and feels, the stored copy is handed to every decorator.
        this.modelingRules = rules == null ? Collections.emptyList() : new ArrayList<>(rules);
        for (ViewDecorator d : decorators) {
            d.setModelingRules(this.modelingRules);
        }
    }

    public DefaultModelingModel getModel() {
        return model;
    }

    public Shell getShell() {
        return shell;
    }

    public DefaultSelectionModel getSelectionModel() {
        return selectionModel;
    }

    public DrawableIconFactory getDrawableIconFactory() {
        return iconFactory;
    }

    public JComponent getViewComponent() {
        return view.getViewComponent();
    }

    /**
     * @return the view decorators owned by this controller, in painting order
     */
    public Collection<? extends ViewDecorator> getDecorators() {
        return decorators;
    }

    /**
     * @return the installed relation routers
     */
    public Set<EdgeRouter> getEdgeRouters() {
        // A new set on each call, in installation order and without duplicates; changing it does
        // not change the controller's routers.
        return new LinkedHashSet<>(edgeRouters);
    }

    /**
     * Quick draw is offered while the model is editable and no tool, drawing
     * or drag is in progress.
     */
    public boolean isQuickDrawEnabled() {
        return isEditable() && symbolTool == null && edgeTool == null && edgePrototype == null
                && drag == Drag.NONE;
    }

    public boolean isEditable() {
        // A model without an edit state counts as read-only.
        MTEditState state = model.getEditState();
        return state != null && state.isEditable();
    }

    /**
     * @return the size a new symbol of the variant gets in this model
     */
    public Dimension getSizeForVariant(SymbolVariant variant) {
        // A size set in the model for the variant takes precedence over the variant's own default
        // size.
        Dimension size = model.getDefaultSize(variant);
        return size != null ? size : variant.getDefaultSize();
    }

    // ------------------------------------------------------------------ zoom

    /**
     * @return the zoom of the view in percent
     */
    public int getZoom() {
        // The scale is a factor; for example 1.25 gives 125, and 0.333 gives 33 after rounding.
        return (int) Math.round(view.getScale() * 100);
    }

    /**
     * Zooms in to the next zoom level.
     *
     * @param atMouse keep the point under the mouse in place instead of the
     * centre of the visible area
     */
    public void zoomIn(boolean atMouse) {
        // Takes the first step strictly greater than the current zoom: at 110 percent it goes to
        // 125, at 100 to 125; at 1600 or above no step is greater and nothing happens.
        int zoom = getZoom();
        for (int step : ZOOM_STEPS) {
            if (step > zoom) {
                zoomTo(step, atMouse);
                return;
            }
        }
    }

    /**
     * Zooms out to the previous zoom level.
     *
     * @param atMouse keep the point under the mouse in place instead of the
     * centre of the visible area
     */
    public void zoomOut(boolean atMouse) {
        // Walks the steps from the top and takes the first strictly smaller one: at 110 percent it
        // goes to 100; at 10 or below nothing happens.
        int zoom = getZoom();
        for (int i = ZOOM_STEPS.length - 1; i >= 0; i--) {
            if (ZOOM_STEPS[i] < zoom) {
                zoomTo(ZOOM_STEPS[i], atMouse);
                return;
            }
        }
    }

    /**
     * Sets the zoom of the view.
     *
     * @param percent the zoom in percent, limited to 10..1600
     * @param atMouse keep the point under the mouse in place instead of the
     * centre of the visible area
     */
    public void zoomTo(int percent, boolean atMouse) {
        // Clamped first, then compared with the current zoom, so a request for the current level
        // or beyond a limit the view is already at leaves the scroll position untouched.
        int zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, percent));
        if (zoom == getZoom()) {
            return;
        }
        // The anchor is a view point kept at the same place on screen: the mouse position when
        // asked and known, otherwise the centre of the visible area.
        Rectangle visible = view.getCurrentViewRect();
        Point anchor = atMouse && lastViewPoint != null ? new Point(lastViewPoint)
                : new Point(visible.x + visible.width / 2, visible.y + visible.height / 2);
        // The model point under the anchor and the scroll position are read at the old scale,
        // before it changes.
        Point modelAnchor = view.getModelPoint(anchor);
        Point scroll = view.getScrollValue();

        view.setScale(zoom / 100.0);

        // The scroll offset is moved by how far the anchor's model point travelled in view
        // coordinates; if doubling the scale moves it from (400,300) to (800,600), the scroll
        // grows by (400,300), so the same model point is again under the anchor.
        Point newAnchor = view.getViewPoint(modelAnchor);
        view.setScrollValue(new Point(scroll.x + newAnchor.x - anchor.x, scroll.y + newAnchor.y - anchor.y));
        if (lastViewPoint != null) {
            // the mouse stays where it is on the screen, over another point of the view
            Point newScroll = view.getScrollValue();
            // The stored mouse position is in view coordinates, so it is shifted by the scroll
            // change actually applied, which can differ from the requested one when the scroll
            // pane limits it.
            lastViewPoint.translate(newScroll.x - scroll.x, newScroll.y - scroll.y);
        }
    }

    // ------------------------------------------------------------- tool bar

    /**
     * Rebuilds the tool bar of the view: zoom and view settings, undo, redo,
     * alignment and workflow, the attribute table toggle, and the symbol and
     * relation tools of the model type while the model is editable.
     */
    public void rebuildToolBar() {
        // Groups are added in a fixed order: view actions, edit actions, the optional attribute
        // table group, then the tools.
        List<ModelingActionGroup> groups = new ArrayList<>();

        ModelingActionGroup viewGroup = new ModelingActionGroup(true);
        viewGroup.addModelingAction(new ModelingActionGroup(Arrays.asList(
                new ModelingAction(zoomAction), new ModelingAction(settingsAction)), true));
        groups.add(viewGroup);

        ModelingActionGroup editGroup = new ModelingActionGroup(true);
        editGroup.addModelingAction(new ModelingActionGroup(Arrays.asList(
                new ModelingAction(undoAction), new ModelingAction(redoAction)), true));
        editGroup.addModelingAction(new ModelingAction(alignAction));
        editGroup.addModelingAction(new ModelingAction(workflowAction));
        groups.add(editGroup);

        if (toggleAttributeTableGroup != null) {
            groups.add(toggleAttributeTableGroup);
        }

        // Cleared before the tools are recreated so that it holds exactly the tool actions of this
        // tool bar.
        toolActions.clear();
        // Without edit rights or an icon factory no symbol or relation tools are offered at all.
        if (isEditable() && iconFactory != null) {
            List<ModelingAction> tools = new ArrayList<>();
            for (SymbolType type : model.getSymbolTypes()) {
                List<ModelingAction> variants = new ArrayList<>();
                for (SymbolVariant variant : type.getVariants()) {
                    // Each variant of a type becomes one tool; the view may transform the icon
                    // before it is shown.
                    Icon icon = iconFactory.createDrawableIcon(variant, new Dimension(TOOL_ICON_SIZE, TOOL_ICON_SIZE));
                    variants.add(new ModelingAction(createToolAction(variant, variant.getName(),
                            view.transformSymbolIcon(variant, icon))));
                }
                // A type with one variant gives a plain button and a type with several gives a
                // group of alternatives.
                addTools(tools, variants);
            }
            // Relation tools are offered only when a router is installed, since drawing a relation
            // needs one.
            if (getDefaultRouter() != null) {
                List<ModelingAction> relations = new ArrayList<>();
                for (EdgeType type : model.getEdgeTypes()) {
                    relations.add(new ModelingAction(createToolAction(type, type.getName(),
                            iconFactory.createDrawableIcon(type, new Dimension(TOOL_ICON_SIZE, TOOL_ICON_SIZE)))));
                }
                addTools(tools, relations);
            }
            if (!tools.isEmpty()) {
                ModelingActionGroup toolGroup = new ModelingActionGroup(true);
                toolGroup.addModelingAction(new ModelingActionGroup(tools, true));
                groups.add(toolGroup);
            }
        }
        // If the active tool has no action on the new tool bar, for example because the model
        // became read-only or the type was removed, the tools are deselected.
        if ((symbolTool != null && !toolActions.containsKey(symbolTool))
                || (edgeTool != null && !toolActions.containsKey(edgeTool))) {
            selectTool(null);
        }
        view.setToolbarActions(groups);
    }

    /**
     * One alternative is added as is, several are wrapped in a group, and none adds nothing.
     */
    private static void addTools(List<ModelingAction> tools, List<ModelingAction> alternatives) {
        if (alternatives.size() == 1) {
            tools.add(alternatives.get(0));
        } else if (!alternatives.isEmpty()) {
            tools.add(new ModelingActionGroup(alternatives, true));
        }
    }

    /**
     * Builds the tool button for a variant or relation type and records it in toolActions, which
     * selectTool uses to mark the chosen tool.
     */
    private Action createToolAction(Object tool, String name, Icon icon) {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectTool(tool);
            }
        };
        action.putValue(Action.NAME, "");
        action.putValue(Action.SHORT_DESCRIPTION, name);
        action.putValue(Action.SMALL_ICON, icon);
        // A rebuild while a tool is active marks the new button for that tool as selected again.
        if (tool.equals(symbolTool) || tool.equals(edgeTool)) {
            action.putValue(Action.SELECTED_KEY, Boolean.TRUE);
        }
        toolActions.put(tool, action);
        return action;
    }

    /**
     * The icon URL goes through URLS.createURL and is wrapped in a HiDpiIcon; the empty name keeps
     * the button text-free.
     */
    private static void initToolAction(Action action, String tooltip, String iconURL) {
        action.putValue(Action.NAME, "");
        action.putValue(Action.SHORT_DESCRIPTION, tooltip);
        action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL(iconURL)));
    }

    /**
     * Creates a tool bar action that shows a popup below its tool button.
     */
    private Action createPopupAction(String tooltip, String iconURL, Supplier<UIPopup> popup) {
        // The popup is built anew on each trigger; a null popup means there is nothing to show.
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                UIPopup p = popup.get();
                if (p == null) {
                    return;
                }
                // When the action carries a "source" component that is on screen, the popup opens
                // below the middle of it; otherwise it opens at the top centre of the visible
                // area.
                Object source = getValue("source");
                if (source instanceof Component && ((Component) source).isShowing()) {
                    Component button = (Component) source;
                    p.show(button, button.getWidth() / 2, button.getHeight());
                } else {
                    Rectangle visible = view.getCurrentViewRect();
                    view.showPopup(p, new Point(visible.x + visible.width / 2, visible.y));
                }
            }
        };
        initToolAction(action, tooltip, iconURL);
        return action;
    }

    /**
     * Activates a symbol or relation tool, or deactivates the tools.
     *
     * @param tool a SymbolVariant, an EdgeType or null
     */
    private void selectTool(Object tool) {
        // Any relation being drawn is dropped whenever the tool changes, including when the tools
        // are switched off.
        cancelEdge();
        symbolTool = tool instanceof SymbolVariant ? (SymbolVariant) tool : null;
        edgeTool = tool instanceof EdgeType ? (EdgeType) tool : null;
        // Only the chosen tool's action is marked selected; the others get a null selected value,
        // and a null tool leaves none marked.
        for (Map.Entry<Object, Action> entry : toolActions.entrySet()) {
            entry.getValue().putValue(Action.SELECTED_KEY, entry.getKey().equals(tool) ? Boolean.TRUE : null);
        }
        view.setSymbolPrototype(null, null);
        if (tool != null) {
            for (ViewDecorator d : decorators) {
                d.stopHover();
            }
            // Focus moves to the view so that Escape reaches handleKeyPressed and can cancel the
            // tool.
            view.getViewComponent().requestFocusInWindow();
        }
        view.getViewComponent().setCursor(Cursor.getPredefinedCursor(
                tool != null ? Cursor.CROSSHAIR_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    // ------------------------------------------------------------ clipboard

    public boolean canPaste() {
        return isEditable() && clipboard.canPaste();
    }

    /**
     * Pastes the symbols and relations of the clipboard as new occurrences of
     * the same objects, at the mouse position or the last clicked point.
     */
    public void paste() {
        paste(false);
    }

    /**
     * Pastes the symbols and relations of the clipboard as copies: the pasted
     * symbols are new objects.
     */
    public void pasteAsCopy() {
        paste(true);
    }

    /**
     * Shared by paste and pasteAsCopy; asCopy picks the copy check and the copy operation of the
     * model.
     */
    private void paste(boolean asCopy) {
        if (!canPaste()) {
            return;
        }
        Pair<List<MTCompleteVertex>, List<MTCompleteEdge>> content = clipboard.getClipboardContents();
        List<MTCompleteVertex> vertices = content.getFirst();
        List<MTCompleteEdge> edges = content.getSecond();
        // Clipboard contents without symbols are ignored, even if they hold relations.
        if (vertices.isEmpty()) {
            return;
        }
        // The union of the symbol bounds: (10,10,50,30) and (100,40,50,30) give (10,10,140,60).
        Rectangle bounds = null;
        for (MTCompleteVertex v : vertices) {
            bounds = bounds == null ? v.getBounds() : bounds.union(v.getBounds());
        }
        Point target = getPasteLocation();
        // Moves the top-left of that union to the target: target (200,100) with bounds at (10,10)
        // gives a delta of (190,90).
        Point delta = new Point(target.x - bounds.x, target.y - bounds.y);
        ModelingRules.Result result = asCopy ? model.canCopySubmodelUsingSymbol(vertices, edges, delta)
                : model.canCopySubmodel(vertices, edges, delta);
        // A null result counts as allowed; only a result that is not OK stops the paste.
        if (result != null && !result.isOk()) {
            showNotAllowed("DefaultModelingController.cannotPaste");
            return;
        }
        // The copy operations return only an edit, so the new symbols and relations are found by
        // comparing the model with these snapshots afterwards.
        Set<MTCompleteVertex> verticesBefore = new HashSet<>(model.getVertices());
        Set<MTCompleteEdge> edgesBefore = new HashSet<>(model.getModelData().getEdges());
        try {
            addEdit(asCopy ? model.copySubmodelUsingSymbols(vertices, edges, delta)
                    : model.copySubmodel(vertices, edges, delta));
        } catch (ValidationException ex) {
            showNotAllowed("DefaultModelingController.cannotPaste");
            return;
        }
        List<MTCompleteVertex> newVertices = new ArrayList<>(model.getVertices());
        newVertices.removeAll(verticesBefore);
        List<MTCompleteEdge> newEdges = new ArrayList<>(model.getModelData().getEdges());
        newEdges.removeAll(edgesBefore);
        // The clear and add run between startMutation and endMutation so that the pasted elements
        // replace the selection as one change.
        selectionModel.startMutation();
        selectionModel.clearSelection();
        selectionModel.addToSelection(newVertices, newEdges);
        selectionModel.endMutation();
    }

    /**
     * Prefers the mouse position on the view, then the last press point if it is still visible,
     * then a point 20 view pixels, at least one model unit, inside the top-left corner of the
     * visible area.
     */
    private Point getPasteLocation() {
        if (lastViewPoint != null) {
            return view.getModelPoint(lastViewPoint);
        }
        Rectangle visible = view.getModelRect(view.getCurrentViewRect());
        if (pressModelPoint != null && visible.contains(pressModelPoint)) {
            return new Point(pressModelPoint);
        }
        int margin = Math.max(1, view.getModelUnits(20));
        return new Point(visible.x + margin, visible.y + margin);
    }

    /**
     * Copies the selected symbols, and the relations between them, to the
     * clipboard, with a picture of them for other programs.
     */
    private void copySelection() {
        // Nothing is copied unless at least one symbol is selected.
        Selection sel = selectionModel.getCurrentSelection();
        if (sel.getVertices().isEmpty()) {
            return;
        }
        List<MTCompleteVertex> vertices = new ArrayList<>(sel.getVertices());
        // Selected relations plus every relation whose two ends are both selected symbols; the
        // linked set drops duplicates and keeps order.
        Set<MTCompleteEdge> edges = new LinkedHashSet<>(sel.getEdges());
        for (MTCompleteEdge edge : model.getModelData().getEdges()) {
            if (vertices.contains(edge.getFrom()) && vertices.contains(edge.getTo())) {
                edges.add(edge);
            }
        }
        try {
            // A failure is only logged; the user gets no message.
            clipboard.setClipboardContents(1, ClipboardImageFormat.PNG, vertices, new ArrayList<>(edges));
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "Copying the selection to the clipboard failed", ex);
        }
    }

    // ------------------------------------------------------ editing actions

    /**
     * Shows the alignment editor for the selected symbols.
     *
     * @param atMouse show it at the mouse position instead of at the selection
     */
    public void showAlignEditor(boolean atMouse) {
        // Does nothing when createAlignEditor returns null, that is when canAlign is false.
        AlignEditor editor = createAlignEditor();
        if (editor == null) {
            return;
        }
        Point p;
        if (atMouse && lastViewPoint != null) {
            p = new Point(lastViewPoint);
        } else {
            Rectangle b = selectionModel.getSelectionBounds();
            // The selection bounds are in model coordinates, so their centre is converted to a
            // view point for the popup.
            p = view.getViewPoint(new Point((int) b.getCenterX(), (int) b.getCenterY()));
        }
        view.showPopup(editor, p);
    }

    /**
     * Counts only unfrozen selected symbols: three selected with one frozen gives two, which is
     * enough; one unfrozen symbol is not.
     */
    private boolean canAlign() {
        if (!isEditable()) {
            return false;
        }
        int count = 0;
        for (MTCompleteVertex v : selectionModel.getCurrentSelection().getVertices()) {
            if (!v.isFrozen()) {
                count++;
            }
        }
        return count > 1;
    }

    private AlignEditor createAlignEditor() {
        if (!canAlign()) {
            return null;
        }
        Selection selection = selectionModel.getCurrentSelection();
        // The selection is captured when the editor is created, so confirming acts on the symbols
        // selected then, whatever is selected later.
        return new AlignEditor(this, selection) {
            @Override
            protected void onConfirm() {
                // All chosen alignments and copied properties go into one compound edit, so a
                // single undo reverts the whole confirmation.
                CompoundEdit edit = new CompoundEdit();
                for (ModelingModel.AlignType type : getAlignTypes()) {
                    // Each chosen alignment is checked on its own and skipped if the model refuses
                    // it, while the others are still applied.
                    if (model.canAlignVertices(selection, type)) {
                        addTo(edit, model.alignVertices(selection, type));
                    }
                }
                // The label font and colour, label bounds and appearance are copied from the lead
                // symbol to all selected ones; without a lead they are skipped.
                MTCompleteVertex lead = selection.getLeadSelection();
                Collection<MTCompleteVertex> vertices = selection.getVertices();
                if (lead != null && isAlignLabelFont()) {
                    addTo(edit, model.setVertexLabelFont(vertices, lead.getLabelFont()));
                    addTo(edit, model.setVertexLabelColor(vertices, lead.getLabelColor()));
                }
                if (lead != null && isAlignLabelBounds()) {
                    addTo(edit, model.setLabelBounds(vertices, lead));
                }
                if (lead != null && isAlignAppearance()) {
                    addTo(edit, model.setColorTransformer(vertices, lead.getColorTransformer()));
                    addTo(edit, model.setVertexBorder(vertices, lead.getBorderStroke(), lead.getBorderColor()));
                }
                commit(edit);
            }

            @Override
            protected void onCancel() {
            }

            @Override
            protected void onHide() {
            }
        };
    }

    /**
     * @return true if exactly two symbols are selected and the modeling
     * method has a pattern to fill the space between them
     */
    public boolean canFill() {
        // The two symbols are taken in the order the selection's collection gives them, and the
        // same order is used by fill.
        List<MTCompleteVertex> vertices = new ArrayList<>(selectionModel.getCurrentSelection().getVertices());
        return isEditable() && vertices.size() == 2 && getDefaultRouter() != null
                && model.hasPattern(vertices.get(0), vertices.get(1));
    }

    /**
     * Fills the space between the two selected symbols with the pattern of
     * the modeling method.
     */
    public void fill() {
        if (!canFill()) {
            return;
        }
        List<MTCompleteVertex> vertices = new ArrayList<>(selectionModel.getCurrentSelection().getVertices());
        CompoundEdit edit = new CompoundEdit();
        // Each edit returned for the pattern goes into one compound edit, so the whole fill is
        // undone at once.
        for (UndoableEdit e : model.addPattern(vertices.get(0), vertices.get(1), getDefaultRouter())) {
            addTo(edit, e);
        }
        commit(edit);
    }

    /**
     * Removes all control points from the selected relations.
     */
    public void clearSelectedEdge() {
        // With no relation selected the compound edit stays empty and commit leaves the history
        // unchanged.
        if (!isEditable()) {
            return;
        }
        CompoundEdit edit = new CompoundEdit();
        for (MTCompleteEdge edge : selectionModel.getCurrentSelection().getEdges()) {
            addTo(edit, model.clearControlPoints(edge));
        }
        commit(edit);
    }

    /**
     * Adds a control point to the selected relation and selects it.
     *
     * @param p the new control point, in model coordinates
     */
    public void newControlPoint(Point p) {
        // Needs an editable model and exactly one selected relation; anything else is ignored.
        Selection sel = selectionModel.getCurrentSelection();
        if (!isEditable() || !sel.isSingleEdgeSelection()) {
            return;
        }
        MTCompleteEdge edge = sel.getEdges().iterator().next();
        // The current control points are handed to the model together with the new point; the new
        // point is then selected so it can be dragged at once.
        Point[] points = edge.getPath().getControlPoints().toArray(new Point[0]);
        addEdit(model.addControlPoint(edge, points, new Point(p)));
        selectionModel.setControlPointSelection(edge, new Point(p));
    }

    /**
     * Routes the selected relations with another router.
     */
    public void setEdgeRouterOnSelectedEdge(EdgeRouter router) {
        // A null router is ignored; otherwise every selected relation is rerouted in one undoable
        // step.
        if (!isEditable() || router == null) {
            return;
        }
        CompoundEdit edit = new CompoundEdit();
        for (MTCompleteEdge edge : selectionModel.getCurrentSelection().getEdges()) {
            addTo(edit, model.setEdgeRouter(edge, router));
        }
        commit(edit);
    }

    /**
     * Shows the editor of type, title and label appearance of the selected
     * relations.
     */
    public void editEdgeAppearance() {
        editEdges(false);
    }

    /**
     * Shows the editor of the colours and border of the selected symbol.
     */
    public void editVertexAppearance() {
        // Only a single selected symbol in an editable model can be edited here.
        Collection<MTCompleteVertex> vertices = new ArrayList<>(selectionModel.getCurrentSelection().getVertices());
        if (!isEditable() || vertices.size() != 1) {
            return;
        }
        MTCompleteVertex vertex = vertices.iterator().next();
        VertexAppearanceEditor editor = new VertexAppearanceEditor(
                JOptionPane.getFrameForComponent(view.getViewComponent()), true, vertex,
                getSizeForVariant(vertex.getVariant()));
        editor.setLocationRelativeTo(view.getViewComponent());
        editor.setVisible(true);
        // The result is read once setVisible returns; only OK applies the colour transformer and
        // border, together as one undo step.
        if (editor.getResult() == VertexAppearanceEditor.OK_OPTION) {
            CompoundEdit edit = new CompoundEdit();
            addTo(edit, model.setColorTransformer(vertices, editor.getTransformer()));
            addTo(edit, model.setVertexBorder(vertices, editor.getBorderStroke(), editor.getBorderColor()));
            commit(edit);
        }
    }

    /**
     * Opens the relation editor for the selected relations; focusTitle is passed to the editor and
     * is true for double-click and F2.
     */
    private void editEdges(boolean focusTitle) {
        List<MTCompleteEdge> edges = new ArrayList<>(selectionModel.getCurrentSelection().getEdges());
        if (!isEditable() || edges.isEmpty() || iconFactory == null) {
            return;
        }
        EdgeEditor editor = new EdgeEditor(model.getEdgeTypes(), model.getModelingRules(), edges, focusTitle,
                iconFactory) {
            @Override
            protected void onConfirm() {
                CompoundEdit edit = new CompoundEdit();
                EdgeType type = getSelectedType();
                if (type != null) {
                    // If any selected relation has another type, one setEdgeType call changes all
                    // of them; three relations of which one differs give a single edit for all
                    // three.
                    for (MTCompleteEdge edge : edges) {
                        if (!type.equals(edge.getType())) {
                            addTo(edit, model.setEdgeType(edges, type));
                            break;
                        }
                    }
                }
                // The title can be changed only when one relation is edited.
                if (edges.size() == 1) {
                    MTCompleteEdge edge = edges.get(0);
                    String title = getLabelText();
                    // A missing title compares as an empty string, so confirming an untouched
                    // empty title adds no edit.
                    if (!title.equals(edge.getRawTitle() == null ? "" : edge.getRawTitle())) {
                        addTo(edit, model.setEdgeTitle(edge, title));
                    }
                }
                // A null font or colour from the editor means it was not chosen, and nothing is
                // changed.
                if (getSelectedFont() != null) {
                    addTo(edit, model.setEdgeLabelFont(edges, getSelectedFont()));
                }
                if (getSelectedColor() != null) {
                    addTo(edit, model.setEdgeLabelColor(edges, getSelectedColor()));
                }
                commit(edit);
            }

            @Override
            protected void onCancel() {
            }

            @Override
            protected void onHide() {
            }
        };
        // The editor opens at the centre of the first relation's path bounds.
        Rectangle b = edges.get(0).getPath().getPathBounds();
        view.showPopup(editor, view.getViewPoint(new Point((int) b.getCenterX(), (int) b.getCenterY())));
    }

    /**
     * Removes the selected symbols and relations from the model.
     */
    private void removeSelection() {
        // Refuses read-only models and empty selections, then asks the model's rules before
        // removing anything.
        Selection sel = selectionModel.getCurrentSelection();
        if (!isEditable() || sel.isEmpty()) {
            return;
        }
        List<MTCompleteVertex> vertices = new ArrayList<>(sel.getVertices());
        List<MTCompleteEdge> edges = new ArrayList<>(sel.getEdges());
        ModelingRules.Result result = model.canRemove(vertices, edges);
        if (result != null && !result.isOk()) {
            showNotAllowed("DefaultModelingController.cannotRemove");
            return;
        }
        // The selection is cleared only after a successful removal; a refused removal keeps it and
        // shows a message.
        try {
            addEdit(model.remove(vertices, edges));
            selectionModel.clearSelection();
        } catch (ValidationException | IllegalArgumentException ex) {
            showNotAllowed("DefaultModelingController.cannotRemove");
        }
    }

    /**
     * Selects only the visible symbols and relations, as one selection change.
     */
    private void selectAll() {
        selectionModel.startMutation();
        selectionModel.clearSelection();
        selectionModel.addToSelection(model.getVisibleVertices(), model.getVisibleEdges());
        selectionModel.endMutation();
    }

    /**
     * Turning the grid on also switches snapping off; turning the grid off leaves snapping as it
     * is.
     */
    private void toggleGrid() {
        Grid grid = Grid.instance();
        if (!grid.canToggle()) {
            return;
        }
        if (grid.isOn()) {
            grid.disable();
        } else {
            grid.enable();
            shell.getSnapManager().setEnabled(false);
        }
        view.repaint();
    }

    // ------------------------------------------------------ symbols

    /**
     * Adds a new symbol next to a symbol and connects the two with a relation,
     * then lets the user name the new symbol.
     *
     * @param source the symbol the new one is drawn from
     * @param bounds the bounds of the new symbol
     * @param variant the variant of the new symbol
     * @param top true if the new symbol is placed above the source
     * @param edgeType the type of the connecting relation
     * @param reverse true if the relation points from the new symbol to the source
     * @param fromAngle the angle at which the relation leaves its start
     * @param toAngle the angle at which the relation enters its end
     */
    public void addOutput(MTCompleteVertex source, Rectangle bounds, SymbolVariant variant, boolean top,
            EdgeType edgeType, boolean reverse, double fromAngle, double toAngle) {
        // Needs an editable model and a router; the new symbol is titled with its variant's name.
        EdgeRouter router = getDefaultRouter();
        if (!isEditable() || router == null) {
            return;
        }
        try {
            MTCompleteSymbol symbol = model.createSymbol(variant, variant.getName());
            ModelingRules.Result result = model.canAddSymbol(symbol);
            if (result != null && !result.isOk()) {
                showNotAllowed("DefaultModelingController.cannotAddSymbol");
                return;
            }
            // The model call returns edits, not the new vertex, so the vertex is found afterwards
            // by comparing with this snapshot.
            Set<MTCompleteVertex> before = new HashSet<>(model.getVertices());
            UndoableEdit[] edits = model.addOutput(source, symbol, false, null, null, bounds, top, router,
                    edgeType, reverse, fromAngle, toAngle);
            CompoundEdit edit = new CompoundEdit();
            // A null array means no edits; commit then skips the empty compound.
            if (edits != null) {
                for (UndoableEdit e : edits) {
                    addTo(edit, e);
                }
            }
            commit(edit);
            // The new symbol is selected alone and its name editor opened; nothing is selected if
            // no new vertex appears.
            MTCompleteVertex added = findAdded(before);
            if (added != null) {
                selectOnly(added);
                startRename(added);
            }
        } catch (MTRemoteChangeException | ValidationException ex) {
            LOG.log(Level.WARNING, "Adding a symbol failed", ex);
            showNotAllowed("DefaultModelingController.cannotAddSymbol");
        }
    }

    /**
     * Creates a symbol and adds it to the model.
     *
     * @return the new vertex, or null if the symbol could not be added
     */
    private MTCompleteVertex addSymbol(SymbolVariant variant, String title, Rectangle bounds, CompoundEdit edit) {
        // The edit is added to the caller's compound edit, which the caller commits; a refusal or
        // failure shows a message and returns null.
        try {
            MTCompleteSymbol symbol = model.createSymbol(variant, title);
            ModelingRules.Result result = model.canAddSymbol(symbol);
            if (result != null && !result.isOk()) {
                showNotAllowed("DefaultModelingController.cannotAddSymbol");
                return null;
            }
            Set<MTCompleteVertex> before = new HashSet<>(model.getVertices());
            addTo(edit, model.addSymbol(symbol, false, bounds, EdgeEditor.getDefaultFont(), null));
            return findAdded(before);
        } catch (MTRemoteChangeException | ValidationException ex) {
            LOG.log(Level.WARNING, "Adding a symbol failed", ex);
            showNotAllowed("DefaultModelingController.cannotAddSymbol");
            return null;
        }
    }

    /**
     * Returns the first vertex, in model order, that is not in the snapshot; when several were
     * added only one of them is returned.
     */
    private MTCompleteVertex findAdded(Set<MTCompleteVertex> before) {
        for (MTCompleteVertex v : model.getVertices()) {
            if (!before.contains(v)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Centres the default size on the point but never starts left of or above zero: size 100x60 at
     * centre (30,200) gives (0,170,100,60).
     */
    private Rectangle symbolBoundsAt(SymbolVariant variant, Point center) {
        Dimension size = getSizeForVariant(variant);
        return new Rectangle(Math.max(0, center.x - size.width / 2), Math.max(0, center.y - size.height / 2),
                size.width, size.height);
    }

    /**
     * A single symbol is placed centred on the point; keepTool, the Shift key on release, leaves
     * the tool active for further clicks.
     */
    private void placeSymbol(Point p, boolean keepTool) {
        SymbolVariant variant = symbolTool;
        CompoundEdit edit = new CompoundEdit();
        MTCompleteVertex added = addSymbol(variant, variant.getName(), symbolBoundsAt(variant, p), edit);
        commit(edit);
        if (!keepTool) {
            selectTool(null);
        }
        if (added != null) {
            selectOnly(added);
            startRename(added);
        }
    }

    /**
     * Asks how many symbols to place in the area and places them.
     */
    private void placeSymbols(Rectangle area) {
        // The variant is read before selectTool clears the tool, since the editor confirms later.
        SymbolVariant variant = symbolTool;
        MultiAddEditor editor = new MultiAddEditor(area, getSizeForVariant(variant)) {
            @Override
            protected void onConfirm() {
                CompoundEdit edit = new CompoundEdit();
                List<Rectangle> bounds = getAdded();
                List<MTCompleteVertex> added = new ArrayList<>();
                for (int i = 0; i < bounds.size(); i++) {
                    // Several symbols are numbered after the base title, such as "Task 1" and
                    // "Task 2"; a single one gets the base title alone.
                    String title = bounds.size() > 1 ? getBaseTitle() + " " + (i + 1) : getBaseTitle();
                    MTCompleteVertex v = addSymbol(variant, title, bounds.get(i), edit);
                    if (v != null) {
                        added.add(v);
                    }
                }
                // All symbols placed are one undo step, and those actually added become the
                // selection.
                commit(edit);
                selectionModel.startMutation();
                selectionModel.clearSelection();
                selectionModel.addToSelection(added, Collections.emptyList());
                selectionModel.endMutation();
            }

            @Override
            protected void onCancel() {
            }

            @Override
            protected void onHide() {
            }
        };
        // The tool is switched off at once, so the next click while the editor is open does not
        // place another symbol.
        selectTool(null);
        view.showPopup(editor, view.getViewPoint(new Point((int) area.getCenterX(), (int) area.getCenterY())));
    }

    /**
     * Lets the user rename a symbol in a bubble over it, unless the symbol
     * may not be changed: the context menu refuses the same symbols.
     */
    private void startRename(MTCompleteVertex vertex) {
        // Nothing opens for a read-only model, for a symbol the current user may not write, or for
        // a revision-locked symbol.
        MTCompleteSymbol symbol = vertex.getSymbol();
        if (!isEditable() || !symbol.canUserWrite(ExtensionFramework.getStore().getCurrentUser())
                || symbol.isRevisionLocked()) {
            return;
        }
        new SymbolBubbleEditorForRename(vertex, true, true, view) {
            @Override
            protected void onChange(String text, Font font, Color fontColor, boolean colorEdited) {
                // Only the values that changed produce edits, and they form one undo step; an
                // unchanged title and font add nothing.
                CompoundEdit edit = new CompoundEdit();
                if (!text.equals(vertex.getSymbol().getRawTitle())) {
                    addTo(edit, model.setVertexTitle(vertex, text));
                }
                List<MTCompleteVertex> vertices = Collections.singletonList(vertex);
                if (font != null && !font.equals(vertex.getLabelFont())) {
                    addTo(edit, model.setVertexLabelFont(vertices, font));
                }
                if (colorEdited) {
                    addTo(edit, model.setVertexLabelColor(vertices, fontColor));
                }
                commit(edit);
                view.getViewComponent().requestFocus();
            }

            @Override
            protected void onReplace(long replaceWithId, Font font, Color fontColor, boolean colorEdited) {
                // Replacing puts an existing symbol, loaded by its ID, in the vertex's place as a
                // separate undo step; if loading returns null nothing happens.
                MTCompleteSymbol replacement = model.loadSymbol(replaceWithId);
                if (replacement != null) {
                    addEdit(model.replaceSymbol(vertex, replacement));
                }
            }

            @Override
            protected void onCancel() {
                view.getViewComponent().requestFocus();
            }
        }.showPopup();
    }

    /**
     * Lets the user change the symbol variant of the selected symbols.
     */
    private void changeVariant() {
        // The editor is given every variant in use among the selected symbols and opens at the
        // centre of their combined bounds.
        Collection<MTCompleteVertex> vertices = new ArrayList<>(selectionModel.getCurrentSelection().getVertices());
        if (!isEditable() || vertices.isEmpty() || iconFactory == null) {
            return;
        }
        Set<SymbolVariant> variants = new LinkedHashSet<>();
        Rectangle bounds = null;
        for (MTCompleteVertex v : vertices) {
            variants.add(v.getVariant());
            bounds = bounds == null ? v.getBounds() : bounds.union(v.getBounds());
        }
        SymbolVariantEditor editor = new SymbolVariantEditor(view, model.getSymbolTypes(), variants, iconFactory) {
            @Override
            protected void onConfirm() {
                SymbolVariant variant = getSelectedVariant();
                if (variant == null) {
                    return;
                }
                // The local check runs first; the change counts as done only when the model
                // returns a result whose own result is present and OK, otherwise the refusal
                // message is shown.
                ModelingRules.Result local = model.isTypeChangeOkLocally(vertices, variant);
                if (local != null && !local.isOk()) {
                    showNotAllowed("DefaultModelingController.cannotChangeType");
                    return;
                }
                ModelingModel.SymbolTypeChangeResult result = model.setSymbolType(vertices, variant);
                if (result != null && result.result() != null && result.result().isOk()) {
                    addEdit(result.getUndoableEdit());
                } else {
                    showNotAllowed("DefaultModelingController.cannotChangeType");
                }
            }

            @Override
            protected void onCancel() {
            }

            @Override
            protected void onHide() {
            }
        };
        view.showPopup(editor, view.getViewPoint(new Point((int) bounds.getCenterX(), (int) bounds.getCenterY())));
    }

    // ------------------------------------------------------ relations

    /**
     * Starts drawing a relation from a symbol, leaving it on the given side.
     * The relation ends at the next symbol the user clicks; its type is asked
     * for then.
     */
    public void placeRelation(MTCompleteVertex from, MethodSupport.Direction dir) {
        // Needs an editable model, a router and a symbol the model lets relations start from.
        EdgeRouter router = getDefaultRouter();
        if (!isEditable() || router == null || !model.canPlaceEdge(from)) {
            return;
        }
        // Any active tool and any relation being drawn are dropped before the new relation starts.
        selectTool(null);
        Rectangle b = from.getBounds();
        Point start;
        // The start is the middle of the chosen side: bounds (100,50,80,40) give (140,50) for TOP
        // and (180,70) for RIGHT; an unmatched direction is treated as RIGHT.
        switch (dir) {
            case TOP:
                start = new Point((int) b.getCenterX(), b.y);
                break;
            case BOTTOM:
                start = new Point((int) b.getCenterX(), b.y + b.height);
                break;
            case LEFT:
                start = new Point(b.x, (int) b.getCenterY());
                break;
            case RIGHT:
            default:
                start = new Point(b.x + b.width, (int) b.getCenterY());
                break;
        }
        // No type is given, so finishEdge will ask for one with the relation editor.
        startEdge(from, start, null, router);
    }

    /**
     * Returns the router with the preferred ID, else the first installed one, else null.
     */
    private EdgeRouter getDefaultRouter() {
        for (EdgeRouter router : edgeRouters) {
            if (DEFAULT_ROUTER_ID.equals(router.getID())) {
                return router;
            }
        }
        return edgeRouters.isEmpty() ? null : edgeRouters.get(0);
    }

    /**
     * Hover effects are cleared, the visible segments are captured for snapping, and the start
     * point is pushed as the first fixed point.
     */
    private void startEdge(MTCompleteVertex from, Point start, EdgeType type, EdgeRouter router) {
        for (ViewDecorator d : decorators) {
            d.stopHover();
        }
        edgePrototype = new DefaultEdgePrototype(model, router, collectSegments());
        edgePrototypeType = type;
        edgePrototypeRouter = router;
        edgePrototype.setCurrentPoint(start, from);
        edgePrototype.pushCurrentPoint();
        view.setEdgePrototype(edgePrototype);
    }

    /**
     * Clears only the prototype and the view's copy; the stored type and router are overwritten by
     * the next startEdge.
     */
    private void cancelEdge() {
        if (edgePrototype != null) {
            edgePrototype = null;
            view.setEdgePrototype(null);
        }
    }

    /** The segments of the visible relations, which new relations snap to. */
    private List<Point[]> collectSegments() {
        // Each pair of consecutive control points is a segment, so a relation with four control
        // points gives three; the list is taken once when drawing starts.
        List<Point[]> segments = new ArrayList<>();
        for (MTCompleteEdge edge : model.getVisibleEdges()) {
            List<Point> points = edge.getPath().getControlPoints();
            for (int i = 0; i + 1 < points.size(); i++) {
                segments.add(new Point[] {points.get(i), points.get(i + 1)});
            }
        }
        return segments;
    }

    /**
     * Only a symbol under the point that the model lets relations attach to counts.
     */
    private MTCompleteVertex findEdgeVertex(Point p) {
        MTCompleteVertex v = model.getVertex(p, true, Collections.emptyList());
        return v != null && model.canPlaceEdge(v) ? v : null;
    }

    /**
     * A click while drawing relations: starts a relation on a symbol, adds a
     * bend point, or ends the relation on a symbol.
     */
    private void edgeClick(Point p) {
        // Without a relation in progress, a click starts one only on a valid symbol with the
        // relation tool and a router; clicks elsewhere do nothing.
        MTCompleteVertex v = findEdgeVertex(p);
        if (edgePrototype == null) {
            EdgeRouter router = getDefaultRouter();
            if (v != null && router != null && edgeTool != null) {
                startEdge(v, p, edgeTool, router);
            }
            return;
        }
        // With a relation in progress the click fixes the next point; once the prototype reports
        // itself closed the relation is created, otherwise the view shows the extended prototype.
        edgePrototype.setCurrentPoint(p, v);
        edgePrototype.pushCurrentPoint();
        if (edgePrototype.isClosed()) {
            finishEdge();
        } else {
            view.setEdgePrototype(edgePrototype);
        }
    }

    /**
     * The prototype's data, type and router are read before cancelEdge clears the prototype.
     */
    private void finishEdge() {
        DefaultEdgePrototype prototype = edgePrototype;
        MTCompleteVertex from = prototype.getFromVertex();
        // Falls back to the candidate symbol when the prototype has no end symbol of its own.
        MTCompleteVertex to = prototype.getToVertex() != null ? prototype.getToVertex()
                : prototype.getToVertexCandidate();
        List<Point> points = new ArrayList<>(prototype.getPoints());
        EdgeType type = edgePrototypeType;
        EdgeRouter router = edgePrototypeRouter;
        cancelEdge();
        // The tool stays active only when the prototype asks to keep placing.
        if (!prototype.isKeepPlacing()) {
            selectTool(null);
        }
        // Without both ends no relation is created, though the drawing has already been cleared.
        if (from == null || to == null) {
            return;
        }
        if (type == null) {
            askEdgeType(from, to, points, router);
            return;
        }
        // When the rules refuse the drawn type, a recommended type from the relation editor is
        // tried; if there is none, or it is refused too, the refusal message is shown.
        ModelingRules.Result result = model.canCreateEdge(type, from, to, points);
        if (result != null && !result.isOk()) {
            type = iconFactory == null ? null : EdgeEditor.getRecommendedType(model, from, to, type, iconFactory);
            result = type == null ? null : model.canCreateEdge(type, from, to, points);
            if (type == null || (result != null && !result.isOk())) {
                showNotAllowed("DefaultModelingController.cannotCreateEdge");
                return;
            }
        }
        createEdge(type, router, from, to, points, "", null, null);
    }

    /**
     * Lets the user choose type and title of a relation drawn without a type.
     */
    private void askEdgeType(MTCompleteVertex from, MTCompleteVertex to, List<Point> points, EdgeRouter router) {
        if (iconFactory == null) {
            return;
        }
        EdgeEditor editor = new EdgeEditor(model.getEdgeTypes(), model.getModelingRules(), from, to, null,
                iconFactory) {
            @Override
            protected void onConfirm() {
                EdgeType type = getSelectedType();
                if (type != null) {
                    createEdge(type, router, from, to, points, getLabelText(), getSelectedFont(),
                            getSelectedColor());
                }
            }

            @Override
            protected void onCancel() {
            }

            @Override
            protected void onHide() {
            }
        };
        if (editor.isEmpty()) {
            editor.dispose();
            showNotAllowed("DefaultModelingController.cannotCreateEdge");
            return;
        }
        Rectangle b = to.getBounds();
        view.showPopup(editor, view.getViewPoint(new Point((int) b.getCenterX(), (int) b.getCenterY())));
    }

    /**
     * A missing font or colour is replaced by the relation editor's default; a refused relation
     * shows a message and adds no edit.
     */
    private void createEdge(EdgeType type, EdgeRouter router, MTCompleteVertex from, MTCompleteVertex to,
            List<Point> points, String title, Font font, Color color) {
        try {
            addEdit(model.createEdge(type, router, from, to, points, title,
                    font != null ? font : EdgeEditor.getDefaultFont(),
                    color != null ? color : EdgeEditor.getDefaultFontColor()));
        } catch (ValidationException ex) {
            showNotAllowed("DefaultModelingController.cannotCreateEdge");
        }
    }

    // ------------------------------------------------------ undo

    /**
     * Puts an edit of the model on the undo stack.
     *
     * @param edit the edit, or null for none
     */
    public void addEdit(UndoableEdit edit) {
        // A null edit is ignored; as with any UndoManager, adding an edit discards the redo
        // history.
        if (edit != null) {
            undoManager.addEdit(edit);
            undoStateListener.undoableStateChanged();
        }
    }

    /**
     * Skips nulls, since many model calls return no edit when nothing changed.
     */
    private static void addTo(CompoundEdit compound, UndoableEdit edit) {
        if (edit != null) {
            compound.addEdit(edit);
        }
    }

    /** Ends a compound edit and puts it on the undo stack if it holds edits. */
    private void commit(CompoundEdit compound) {
        // A compound edit with no significant edits, such as one left empty, is not put on the
        // undo stack, so no-op actions leave undo and redo as they were.
        compound.end();
        if (compound.isSignificant()) {
            addEdit(compound);
        }
    }

    /**
     * A failed undo is only logged; the actions, the selection and the view are updated in either
     * case, because undoing can remove selected elements.
     */
    private void undo() {
        if (undoManager.canUndo()) {
            try {
                undoManager.undo();
            } catch (CannotUndoException ex) {
                LOG.log(Level.WARNING, "Undo failed", ex);
            }
            undoStateListener.undoableStateChanged();
            pruneSelection();
            view.repaint();
        }
    }

    /**
     * Mirrors undo: failures are logged, then the history actions, the selection and the view are
     * updated.
     */
    private void redo() {
        if (undoManager.canRedo()) {
            try {
                undoManager.redo();
            } catch (CannotRedoException ex) {
                LOG.log(Level.WARNING, "Redo failed", ex);
            }
            undoStateListener.undoableStateChanged();
            pruneSelection();
            view.repaint();
        }
    }

    // ------------------------------------------------------ selection

    /** Drops symbols and relations that are no longer in the model from the selection. */
    private void pruneSelection() {
        // Elements are compared with the model's current vertices and relations, and only those
        // missing are removed from the selection.
        Selection sel = selectionModel.getCurrentSelection();
        if (sel.isEmpty()) {
            return;
        }
        List<MTCompleteVertex> goneVertices = new ArrayList<>(sel.getVertices());
        goneVertices.removeAll(model.getVertices());
        List<MTCompleteEdge> goneEdges = new ArrayList<>(sel.getEdges());
        goneEdges.removeAll(model.getModelData().getEdges());
        if (!goneVertices.isEmpty() || !goneEdges.isEmpty()) {
            selectionModel.removeFromSelection(goneVertices, goneEdges);
        }
    }

    /**
     * The symbol becomes the only selected element and the lead selection, in one change.
     */
    private void selectOnly(MTCompleteVertex v) {
        selectionModel.startMutation();
        selectionModel.clearSelection();
        selectionModel.addToSelection(v);
        selectionModel.setLeadSelection(v);
        selectionModel.endMutation();
    }

    /**
     * Unlike the symbol version, no lead selection is set, since the lead is a symbol.
     */
    private void selectOnly(MTCompleteEdge e) {
        selectionModel.startMutation();
        selectionModel.clearSelection();
        selectionModel.addToSelection(e);
        selectionModel.endMutation();
    }

    /**
     * Selects the symbol or relation at a point, as a click does.
     *
     * @param toggle add it to, or remove it from, the selection
     * @param label select the label of the element
     * @return true if the element is selected afterwards
     */
    private boolean selectElement(MTCompleteVertex v, MTCompleteEdge edge, boolean toggle, boolean label) {
        // Toggling adds or removes the element and returns whether it ends up selected; a plain
        // click leaves a selection unchanged when the element is already selected in the same
        // label mode with no control point or segment selected.
        Selection sel = selectionModel.getCurrentSelection();
        boolean selected = v != null ? sel.getVertices().contains(v) : sel.getEdges().contains(edge);
        if (toggle) {
            if (selected) {
                if (v != null) {
                    selectionModel.removeFromSelection(v);
                } else {
                    selectionModel.removeFromSelection(edge);
                }
                return false;
            }
            if (v != null) {
                selectionModel.addToSelection(v);
            } else {
                selectionModel.addToSelection(edge);
            }
            selectionModel.setLabelSelection(false);
            return true;
        }
        // A plain click on a member of a multiple selection keeps the others selected so the drag
        // moves them all: with three symbols selected, clicking one only makes it the lead;
        // clicking a label selects that element alone.
        if (!selected || sel.isLabelSelection() != label || sel.isEdgeControlPointSelection()
                || sel.isEdgeSegmentSelection()) {
            selectionModel.startMutation();
            if (!selected || !sel.isMultipleSelection() || label) {
                selectionModel.clearSelection();
            }
            if (v != null) {
                selectionModel.addToSelection(v);
            } else {
                selectionModel.addToSelection(edge);
            }
            selectionModel.setLabelSelection(label);
            selectionModel.endMutation();
        }
        if (v != null) {
            selectionModel.setLeadSelection(v);
        }
        return true;
    }

    // ------------------------------------------------------ hit tests

    private int modelUnits(int viewPixels) {
        // Never returns less than one, so hit tolerances stay usable at any zoom.
        return Math.max(1, view.getModelUnits(viewPixels));
    }

    /**
     * Label selections have no handles, and frozen or non-resizable symbols are skipped; handles
     * are tested in the order of the direction constants and the first hit wins.
     */
    private ModelingModel.Direction findResizeHandle(Point p) {
        Selection sel = selectionModel.getCurrentSelection();
        if (sel.isLabelSelection()) {
            return null;
        }
        // Half a handle plus one model unit on each side of the handle point.
        int tolerance = modelUnits(HANDLE_SIZE) / 2 + 1;
        for (MTCompleteVertex v : sel.getVertices()) {
            if (v.isFrozen() || !model.isResizable(v)) {
                continue;
            }
            for (ModelingModel.Direction d : ModelingModel.Direction.values()) {
                Point h = handlePoint(v.getBounds(), d);
                if (Math.abs(p.x - h.x) <= tolerance && Math.abs(p.y - h.y) <= tolerance) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * The handle points are the corners and side midpoints: bounds (10,20,100,50) give NORTH at
     * (60,20) and SOUTH_EAST at (110,70).
     */
    private static Point handlePoint(Rectangle b, ModelingModel.Direction d) {
        int cx = b.x + b.width / 2;
        int cy = b.y + b.height / 2;
        int right = b.x + b.width;
        int bottom = b.y + b.height;
        switch (d) {
            case NORTH_WEST:
                return new Point(b.x, b.y);
            case NORTH:
                return new Point(cx, b.y);
            case NORTH_EAST:
                return new Point(right, b.y);
            case EAST:
                return new Point(right, cy);
            case SOUTH_EAST:
                return new Point(right, bottom);
            case SOUTH:
                return new Point(cx, bottom);
            case SOUTH_WEST:
                return new Point(b.x, bottom);
            case WEST:
            default:
                return new Point(b.x, cy);
        }
    }

    private static int resizeCursor(ModelingModel.Direction d) {
        switch (d) {
            case NORTH_WEST:
                return Cursor.NW_RESIZE_CURSOR;
            case NORTH:
                return Cursor.N_RESIZE_CURSOR;
            case NORTH_EAST:
                return Cursor.NE_RESIZE_CURSOR;
            case EAST:
                return Cursor.E_RESIZE_CURSOR;
            case SOUTH_EAST:
                return Cursor.SE_RESIZE_CURSOR;
            case SOUTH:
                return Cursor.S_RESIZE_CURSOR;
            case SOUTH_WEST:
                return Cursor.SW_RESIZE_CURSOR;
            case WEST:
            default:
                return Cursor.W_RESIZE_CURSOR;
        }
    }

    /** A bend point of the relation near the point; the end points are not bend points. */
    private Point findControlPoint(MTCompleteEdge edge, Point p) {
        // The loop skips the first and last points, so a relation with fewer than three control
        // points has no bend point to hit.
        List<Point> points = edge.getPath().getControlPoints();
        int tolerance = modelUnits(HIT_TOLERANCE);
        for (int i = 1; i < points.size() - 1; i++) {
            if (points.get(i).distance(p) <= tolerance) {
                return points.get(i);
            }
        }
        return null;
    }

    /** A symbol whose label, placed outside the symbol, is at the point. */
    private MTCompleteVertex findVertexLabel(Point p) {
        // Points inside the symbol itself are left to the symbol hit test; only a visible label
        // part outside the symbol counts here.
        for (MTCompleteVertex v : model.getVisibleVertices()) {
            Rectangle label = v.getLabelBounds();
            if (label != null && label.contains(p) && !v.getBounds().contains(p) && model.isLabelVisible(v)) {
                return v;
            }
        }
        return null;
    }

    /**
     * A relation without a title, or with an empty one, has no label to hit.
     */
    private MTCompleteEdge findEdgeLabel(Point p) {
        for (MTCompleteEdge edge : model.getVisibleEdges()) {
            Rectangle label = edge.getLabelBounds();
            String title = edge.getTitle();
            if (label != null && label.contains(p) && title != null && !title.isEmpty()) {
                return edge;
            }
        }
        return null;
    }

    /**
     * Built afresh on each event, in decorator order, so enabling or disabling a decorator takes
     * effect at once.
     */
    private List<ViewDecorator> enabledDecorators() {
        List<ViewDecorator> enabled = new ArrayList<>();
        for (ViewDecorator d : decorators) {
            if (decoratorFilter.isEnabled(d)) {
                enabled.add(d);
            }
        }
        return enabled;
    }

    /**
     * Uses the platform's menu shortcut key, Ctrl on most systems and Command on macOS.
     */
    private static boolean isMenuShortcutDown(InputEvent e) {
        return (e.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0;
    }

    private void showNotAllowed(String messageKey) {
        view.showErrorMessage(langBundle.getString("DefaultModelingController.notAllowed"),
                langBundle.getString(messageKey));
    }

    // ------------------------------------------------------ mouse

    private void handleMousePressed(MouseEvent e) {
        // Every press resets the drag state and records where it happened, before deciding what
        // the press does.
        view.getViewComponent().requestFocusInWindow();
        Point p = view.getModelPoint(e.getPoint());
        pressViewPoint = e.getPoint();
        pressModelPoint = p;
        lastDragModelPoint = p;
        lastViewPoint = e.getPoint();
        drag = Drag.NONE;
        dragStarted = false;
        // Popup triggers are checked on press and on release because platforms raise them at
        // different times.
        if (e.isPopupTrigger()) {
            showContextMenu(e.getPoint(), p);
            return;
        }
        if (!SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        // A decorator that takes the press ends its handling; tools and selection never see it.
        for (ViewDecorator d : enabledDecorators()) {
            if (d.mousePressed(p)) {
                view.repaint();
                return;
            }
        }
        // Relation drawing comes before the symbol tool and before selection, so clicks only add
        // points while drawing.
        if (edgeTool != null || edgePrototype != null) {
            edgeClick(p);
            return;
        }
        if (symbolTool != null) {
            // Whether one or several symbols are placed is decided on release, from the dragged
            // area.
            drag = Drag.PLACE;
            return;
        }
        // A double click is only handled when no tool is active; Alt changes the variant instead
        // of renaming.
        if (e.getClickCount() == 2) {
            doubleClick(p, e.isAltDown());
            return;
        }
        pressSelect(p, e.isShiftDown() || isMenuShortcutDown(e));
    }

    private void pressSelect(Point p, boolean toggle) {
        Selection sel = selectionModel.getCurrentSelection();
        boolean editable = isEditable();
        // Handles and bend points are only tried in an editable model and without a toggle
        // modifier.
        if (editable && !toggle) {
            ModelingModel.Direction handle = findResizeHandle(p);
            if (handle != null) {
                resizeDirection = handle;
                drag = Drag.RESIZE;
                return;
            }
            if (sel.isSingleEdgeSelection()) {
                MTCompleteEdge edge = sel.getEdges().iterator().next();
                Point cp = findControlPoint(edge, p);
                if (cp != null) {
                    selectionModel.setControlPointSelection(edge, cp);
                    drag = Drag.MOVE;
                    return;
                }
            }
        }
        // In a read-only model clicks still select, but no drag follows.
        Drag onSelected = editable ? Drag.MOVE : Drag.NONE;
        MTCompleteVertex labelVertex = findVertexLabel(p);
        if (labelVertex != null) {
            drag = selectElement(labelVertex, null, toggle, true) ? onSelected : Drag.NONE;
            return;
        }
        MTCompleteVertex v = model.getVertex(p, true, Collections.emptyList());
        if (v != null) {
            drag = selectElement(v, null, toggle, false) ? onSelected : Drag.NONE;
            return;
        }
        MTCompleteEdge labelEdge = findEdgeLabel(p);
        if (labelEdge != null) {
            drag = selectElement(null, labelEdge, toggle, true) ? onSelected : Drag.NONE;
            return;
        }
        MTCompleteEdge edge = model.getEdge(p, true, Collections.emptyList());
        if (edge != null) {
            // A segment is dragged only when the relation is not part of a multiple selection;
            // otherwise the click selects the relation and the drag moves the whole selection.
            boolean inMultipleSelection = sel.getEdges().contains(edge) && sel.isMultipleSelection();
            if (editable && !toggle && !inMultipleSelection) {
                Point[] segment = model.getSegment(p);
                if (segment != null) {
                    selectionModel.setSegmentSelection(edge, segment);
                    drag = Drag.MOVE;
                    return;
                }
            }
            drag = selectElement(null, edge, toggle, false) ? onSelected : Drag.NONE;
            return;
        }
        // A press on empty space starts a rectangle selection; without a toggle modifier the old
        // selection is cleared first, with one the rectangle adds to it.
        if (!toggle) {
            selectionModel.clearSelection();
        }
        drag = Drag.RUBBER_BAND;
    }

    /**
     * A symbol wins over a relation at the same point; the clicked element becomes the only
     * selection before its editor opens.
     */
    private void doubleClick(Point p, boolean changeVariant) {
        MTCompleteVertex v = model.getVertex(p, true, Collections.emptyList());
        if (v != null) {
            selectOnly(v);
            if (changeVariant) {
                changeVariant();
            } else {
                startRename(v);
            }
            return;
        }
        MTCompleteEdge edge = model.getEdge(p, true, Collections.emptyList());
        if (edge != null) {
            selectOnly(edge);
            editEdges(true);
        }
    }

    private void handleMouseDragged(MouseEvent e) {
        lastViewPoint = e.getPoint();
        // While a relation is drawn, dragging acts like moving, so the prototype keeps following
        // the mouse.
        if (edgePrototype != null) {
            handleMouseMoved(e);
            return;
        }
        if (drag == Drag.NONE || pressViewPoint == null) {
            return;
        }
        Point p = view.getModelPoint(e.getPoint());
        // The offset is measured from the press point each time, so every move step gets the total
        // offset, not the step since the last event.
        Point delta = new Point(p.x - pressModelPoint.x, p.y - pressModelPoint.y);
        // Until the drag has started, movements under the threshold are ignored: press at
        // (100,100) and drag to (101,102), about 2.2 pixels, does nothing; (102,103), about 3.6,
        // starts the drag.
        if (!dragStarted && pressViewPoint.distance(e.getPoint()) < DRAG_THRESHOLD) {
            return;
        }
        Selection sel = selectionModel.getCurrentSelection();
        switch (drag) {
            case MOVE:
                if (!dragStarted) {
                    // The model is asked once, with the first offset; if it refuses, the drag is
                    // abandoned for the rest of this press.
                    if (sel.isEmpty() || !model.canMove(sel, delta)) {
                        drag = Drag.NONE;
                        return;
                    }
                    dragCopy = e.isAltDown();
                    stopHovering(sel);
                    // Hovering decorators on the selection are stopped, then the model move is
                    // started before the first step.
                    model.startMove(sel, dragCopy, true);
                    dragStarted = true;
                }
                try {
                    // The Shift state is passed on every step.
                    model.move(delta, dragCopy, e.isShiftDown());
                } catch (ValidationException ex) {
                    // the position is not allowed; the selection stays at the last allowed one
                }
                break;
            case RESIZE:
                if (!dragStarted) {
                    stopHovering(sel);
                    model.startResize(sel, resizeDirection, false, true);
                    dragStarted = true;
                }
                // the check takes the step from the current size, the resize the offset from the start
                Point step = new Point(p.x - lastDragModelPoint.x, p.y - lastDragModelPoint.y);
                // A refused step leaves the symbols at their last allowed size, and the next event
                // tries again from there.
                if (model.canResize(sel, resizeDirection, step)) {
                    try {
                        model.resize(delta);
                        lastDragModelPoint = p;
                    } catch (ValidationException ex) {
                        // the size is not allowed; the symbols keep the last allowed one
                    }
                }
                break;
            case RUBBER_BAND:
            case PLACE:
                // Both draw the rectangle from the press point to the mouse; PLACE uses it to
                // decide between one and several symbols on release.
                dragStarted = true;
                view.setSelectionRectangle(rectangle(pressModelPoint, p));
                break;
            default:
                break;
        }
        // Scrolls the view so that the mouse point stays visible when dragging past its edge.
        view.getViewComponent().scrollRectToVisible(new Rectangle(e.getX(), e.getY(), 1, 1));
        view.repaint();
    }

    /**
     * Each decorator hovering over any selected symbol is told to stop before the selection starts
     * changing.
     */
    private void stopHovering(Selection sel) {
        for (ViewDecorator d : decorators) {
            for (MTCompleteVertex v : sel.getVertices()) {
                if (d.isHovering(v)) {
                    d.stopHover();
                    break;
                }
            }
        }
    }

    /**
     * Normalises two corners into a rectangle: (50,80) and (20,100) give (20,80,30,20).
     */
    private static Rectangle rectangle(Point a, Point b) {
        return new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(a.x - b.x), Math.abs(a.y - b.y));
    }

    private void handleMouseReleased(MouseEvent e) {
        Point p = view.getModelPoint(e.getPoint());
        if (e.isPopupTrigger()) {
            // Anything in progress, a drag, a relation being drawn or a tool, is cancelled before
            // the context menu opens.
            cancelInteraction();
            showContextMenu(e.getPoint(), p);
            return;
        }
        // Every enabled decorator is told of the release; none can consume it.
        for (ViewDecorator d : enabledDecorators()) {
            d.mouseReleased(p);
        }
        // The drag state is copied and reset before acting, so model events raised while finishing
        // find no drag under way and the selection is pruned.
        Drag finished = drag;
        boolean started = dragStarted;
        drag = Drag.NONE;
        dragStarted = false;
        switch (finished) {
            case MOVE:
                // A press on the selection without movement never started a model move, so there
                // is nothing to finish.
                if (started) {
                    try {
                        addEdit(model.finishMove());
                    } catch (ValidationException ex) {
                        model.cancelMove();
                        showNotAllowed("DefaultModelingController.cannotMove");
                    }
                }
                break;
            case RESIZE:
                if (started) {
                    try {
                        addEdit(model.finishResize());
                    } catch (ValidationException ex) {
                        // A refused resize is cancelled in the model and reported with the same
                        // message key as a refused move.
                        model.cancelResize();
                        showNotAllowed("DefaultModelingController.cannotMove");
                    }
                }
                break;
            case RUBBER_BAND:
                view.setSelectionRectangle(null);
                if (started) {
                    // The area from press to release is added to the selection; a click without a
                    // drag only cleared it on press.
                    Rectangle area = rectangle(pressModelPoint, p);
                    selectionModel.addToSelection(model.getVertices(area, true), model.getEdges(area, true));
                }
                break;
            case PLACE:
                view.setSelectionRectangle(null);
                Rectangle area = rectangle(pressModelPoint, p);
                // Several symbols are offered only for an area at least 20 units wide and 20 high;
                // a 30 by 10 drag places one symbol, centred on the press point rather than the
                // release point.
                if (started && area.width >= MULTI_ADD_MINIMUM && area.height >= MULTI_ADD_MINIMUM) {
                    placeSymbols(area);
                } else if (symbolTool != null) {
                    placeSymbol(pressModelPoint, e.isShiftDown());
                }
                break;
            default:
                break;
        }
        view.repaint();
    }

    private void handleMouseMoved(MouseEvent e) {
        lastViewPoint = e.getPoint();
        Point p = view.getModelPoint(e.getPoint());
        Cursor cursor = null;
        // Decorators get the move only when no tool or relation drawing is active; all of them are
        // told, and the first non-null cursor they offer is used.
        if (symbolTool == null && edgeTool == null && edgePrototype == null) {
            for (ViewDecorator d : enabledDecorators()) {
                d.mouseMoved(p);
                if (cursor == null) {
                    cursor = d.getCursor(p);
                }
            }
        }
        // The symbol tool shows a preview at the mouse, and a relation being drawn ends at the
        // mouse, attached to a symbol there when one can take it.
        if (symbolTool != null) {
            view.setSymbolPrototype(symbolTool, symbolBoundsAt(symbolTool, p));
        } else if (edgePrototype != null) {
            edgePrototype.setCurrentPoint(p, findEdgeVertex(p));
            view.setEdgePrototype(edgePrototype);
        }
        // With no decorator cursor the controller's own cursor is used.
        if (cursor == null) {
            cursor = Cursor.getPredefinedCursor(ownCursor(p));
        }
        view.getViewComponent().setCursor(cursor);
    }

    /**
     * Crosshair while a tool or relation drawing is active, a resize cursor over a handle in an
     * editable model, otherwise the default cursor.
     */
    private int ownCursor(Point p) {
        if (symbolTool != null || edgeTool != null || edgePrototype != null) {
            return Cursor.CROSSHAIR_CURSOR;
        }
        if (isEditable()) {
            ModelingModel.Direction handle = findResizeHandle(p);
            if (handle != null) {
                return resizeCursor(handle);
            }
        }
        return Cursor.DEFAULT_CURSOR;
    }

    private void handleMouseWheel(MouseWheelEvent e) {
        lastViewPoint = e.getPoint();
        // With the menu shortcut key held, rolling up zooms in and down zooms out, both around the
        // mouse; the event is consumed even for zero rotation.
        if (isMenuShortcutDown(e)) {
            if (e.getWheelRotation() < 0) {
                zoomIn(true);
            } else if (e.getWheelRotation() > 0) {
                zoomOut(true);
            }
            e.consume();
        } else {
            // the view component listens for the wheel, so hand scrolling on to the scroll pane
            JComponent c = view.getViewComponent();
            Component parent = c.getParent();
            if (parent != null) {
                parent.dispatchEvent(SwingUtilities.convertMouseEvent(c, e, parent));
            }
        }
    }

    private void showContextMenu(Point viewPoint, Point modelPoint) {
        // Tools are switched off; a right click on an unselected element selects only it, one on a
        // selected element keeps a multiple selection, and one on empty space clears the
        // selection.
        selectTool(null);
        Selection sel = selectionModel.getCurrentSelection();
        MTCompleteVertex v = model.getVertex(modelPoint, true, Collections.emptyList());
        if (v != null) {
            if (!sel.getVertices().contains(v)) {
                selectOnly(v);
            }
        } else {
            MTCompleteEdge edge = model.getEdge(modelPoint, true, Collections.emptyList());
            if (edge != null) {
                if (!sel.getEdges().contains(edge)) {
                    selectOnly(edge);
                }
            } else {
                selectionModel.clearSelection();
            }
        }
        // The menu factory may return null, in which case nothing is shown.
        AbstractContextMenu menu = AbstractContextMenu.create(this, modelPoint);
        if (menu != null) {
            view.showContextActions(menu.getTitle(), menu.createModelingActions(modelPoint), viewPoint);
        }
    }

    /**
     * Cancels a drag, a relation being drawn and the active tool.
     *
     * @return true if something was cancelled
     */
    private boolean cancelInteraction() {
        boolean cancelled = false;
        // A move or resize is cancelled in the model only if it actually started; a rectangle only
        // needs its drawing cleared, which does not count as a cancellation.
        if (dragStarted && drag == Drag.MOVE) {
            model.cancelMove();
            cancelled = true;
        } else if (dragStarted && drag == Drag.RESIZE) {
            model.cancelResize();
            cancelled = true;
        } else if (drag == Drag.RUBBER_BAND || drag == Drag.PLACE) {
            view.setSelectionRectangle(null);
        }
        drag = Drag.NONE;
        dragStarted = false;
        if (edgePrototype != null) {
            cancelEdge();
            cancelled = true;
        }
        if (symbolTool != null || edgeTool != null) {
            selectTool(null);
            cancelled = true;
        }
        view.repaint();
        // Escape uses the result: the first press cancels what is in progress, and a press with
        // nothing to cancel clears the selection.
        return cancelled;
    }

    // ------------------------------------------------------ keyboard

    private void handleKeyPressed(KeyEvent e) {
        // A decorator that takes the key consumes it, and the controller does nothing more with
        // it.
        for (ViewDecorator d : enabledDecorators()) {
            if (d.keyPressed(e)) {
                e.consume();
                view.repaint();
                return;
            }
        }
        KeyStroke ks = KeyStroke.getKeyStrokeForEvent(e);
        int code = e.getKeyCode();
        // Only these modifier keys are kept, so mouse button masks in the extended modifiers do
        // not spoil the exact comparisons below.
        int modifiers = e.getModifiersEx() & (InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK
                | InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK);
        int menu = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        // Exact comparisons: Ctrl+Shift+Z is not menuOnly but is menuShift, which redo accepts.
        boolean menuOnly = modifiers == menu;
        boolean menuShift = modifiers == (menu | InputEvent.SHIFT_DOWN_MASK);

        // Escape, Delete, Backspace and F2 only act with no modifiers, except Shift+F2, which
        // changes the variant.
        if (code == KeyEvent.VK_ESCAPE && modifiers == 0) {
            if (!cancelInteraction()) {
                selectionModel.clearSelection();
            }
        } else if ((code == KeyEvent.VK_DELETE || code == KeyEvent.VK_BACK_SPACE) && modifiers == 0) {
            removeSelection();
        } else if (code == KeyEvent.VK_F2 && (modifiers == 0 || modifiers == InputEvent.SHIFT_DOWN_MASK)) {
            Selection sel = selectionModel.getCurrentSelection();
            if (modifiers != 0) {
                changeVariant();
            } else if (sel.isSingleVertexSelection()) {
                startRename(sel.getVertices().iterator().next());
            } else if (sel.isSingleEdgeSelection()) {
                editEdges(true);
            }
        } else if (KeyboardShortcut.ZOOM_IN.isShortCut(ks)
                || (menuOnly && (code == KeyEvent.VK_EQUALS || code == KeyEvent.VK_ADD))) {
            zoomIn(false);
        } else if (KeyboardShortcut.ZOOM_OUT.isShortCut(ks) || (menuOnly && code == KeyEvent.VK_SUBTRACT)) {
            zoomOut(false);
        } else if (KeyboardShortcut.ZOOM_RESET.isShortCut(ks) || (menuOnly && code == KeyEvent.VK_NUMPAD0)) {
            zoomTo(100, false);
        } else if (KeyboardShortcut.PASTE.isShortCut(ks)) {
            paste();
        } else if (KeyboardShortcut.PASTE_AS_COPY.isShortCut(ks)) {
            pasteAsCopy();
        } else if (KeyboardShortcut.ALIGN.isShortCut(ks)) {
            showAlignEditor(false);
        } else if (KeyboardShortcut.CLEAR_CONTROL_POINTS.isShortCut(ks)) {
            clearSelectedEdge();
        } else if (KeyboardShortcut.USE_GRID.isShortCut(ks)) {
            toggleGrid();
        } else if (menuOnly && code == KeyEvent.VK_Z) {
            undo();
        } else if ((menuOnly && code == KeyEvent.VK_Y) || (menuShift && code == KeyEvent.VK_Z)) {
            redo();
        } else if (menuOnly && code == KeyEvent.VK_C) {
            copySelection();
        } else if (menuOnly && code == KeyEvent.VK_A) {
            selectAll();
        } else {
            // Keys this controller does not handle are left unconsumed so that other listeners can
            // still use them.
            return;
        }
        e.consume();
    }
}
