/*
 * Shows a model as a zoomable Swing canvas inside a scroll pane, with a modeling toolbar above it,
 * and keeps that canvas in step with the model, the selection, the grid, the page margins and the
 * decorator filter through listeners attached in the constructor and detached once in dispose.
 * Model-data changes go through refresh, which drops the cached model reference and revalidates
 * the canvas, whose preferred size getCanvasSize recomputes from the model bounds. On each paint,
 * paintCanvas layers the grid, renderer output, view decorators, selection marks, prototypes, drop
 * highlight and page frames, with later layers on top. The model and the enabled decorators are
 * handed to the renderer lazily during paint and only when they differ from the last ones handed
 * over, which is why setRenderer, setModelDecorators and refresh clear that cache. Every
 * model-to-view conversion multiplies by the scale field, and view-to-model conversion divides by
 * it.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.ApplicationProfileDudemeister;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeListener;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.measurement.PaperLayout;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.modeling.EdgePrototype;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.shell.modeling.ModelingView;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecorator;
import se.pelrabex.mt.shell.modeling.impl.decorators.ViewDecoratorFilter;
import se.pelrabex.mt.shell.modeling.impl.dnd.ModelingTransferHandler;
import se.pelrabex.mt.shell.modeling.impl.snap.SnapManager;
import se.pelrabex.mt.shell.modeling.selection.SelectionListener;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.shell.renderutil.MissingRendererDrawableRenderer;
import se.pelrabex.mt.shell.renderutil.MissingRendererModelRenderer;
import se.pelrabex.mt.shell.widgets.ContextMenu;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * The zoomable modeling canvas of a model. The view consists of the modeling
 * toolbar and a scroll pane holding the canvas component
 * ({@link #getViewComponent()}), on which the controller registers its mouse
 * and key listeners.
 * <p>
 * The canvas paints, in this order: the grid, the model with the extension
 * model decorators (through the {@link ModelRenderer}), the view decorators
 * of the controller, the selection, the edge and symbol prototypes, the
 * highlighted drop target and the page margins. Model coordinates are
 * converted to view (canvas) coordinates with the scale, 1.0 being 100 %.
 */
public class DefaultModelingView extends JPanel implements ModelingView {

    /**
     * Records failures of the renderer, of single view decorators and of the symbol prototype,
     * which are caught so that one failing painter does not stop the rest of the canvas from being
     * painted.
     */
    private static final Logger LOG = Logger.getLogger(DefaultModelingView.class.getName());

    /**
     * setScale clamps every requested zoom into this range, so setScale(0.05) ends at 0.1 and
     * setScale(20) at 16.
     */
    private static final double MIN_SCALE = 0.1;
    private static final double MAX_SCALE = 16.0;

    /** Free space, in model units, kept right of and below the model. */
    private static final int FREE_SPACE = 400;

    /** Size of the selection handles in view pixels. */
    private static final int HANDLE_SIZE = 7;

    /**
     * Scroll step in view pixels, set as the unit increment of both scroll bars, returned as the
     * canvas's Scrollable unit increment, and kept as overlap when scrolling by a block.
     */
    private static final int SCROLL_UNIT = 16;

    /**
     * Used for the grid dots and also for the dashed inner page rectangle in paintMargin.
     */
    private static final Color GRID_COLOR = new Color(0xB4B4B4);
    private static final Color MARGIN_COLOR = new Color(0x8C8C8C);
    /**
     * The fourth argument is the alpha channel, so this fill stays see-through over the model for
     * the rubber band and the wide stroke under selected edges.
     */
    private static final Color SELECTION_FILL = new Color(0x3C, 0x7D, 0xC4, 40);
    /**
     * One-pixel stroke with 4-pixel dashes and 4-pixel gaps, shared by frozen vertex boxes, the
     * rubber band, label outlines, the symbol prototype frame and the page insets; callers set a
     * plain 1-pixel stroke again afterwards.
     */
    private static final Stroke DASHED = new BasicStroke(1f, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER, 10f, new float[]{4f, 4f}, 0f);

    private final ModelingModel model;
    private final DefaultSelectionModel selectionModel;
    private final Grid grid;
    private final Margin margin;
    private final MTRepository repository;
    private final ResourceBundle bundle;
    /**
     * Captured before any handler is installed so that setRemoteChangeHandler(null) can put the
     * model's own handler back.
     */
    private final MTRemoteChangeHandler initialErrorHandler;

    private final CanvasComponent canvas;
    private final JScrollPane scrollPane;
    private final ModelingToolbar toolbar;

    /**
     * Never null: a null renderer is replaced by MissingRendererModelRenderer, both here and in
     * setRenderer.
     */
    private ModelRenderer<Graphics2D> renderer;
    private final DrawableRenderer<Graphics2D> drawableRenderer;
    /** The model data and decorators last handed to the renderer. */
    private MTCompleteModel renderedModel;
    /**
     * Compared with equals against the freshly computed enabled list in paintModel; null means the
     * next paint must call setDecorators.
     */
    private List<ModelDecorator> renderedDecorators;

    /**
     * Both decorator lists are private copies and are replaced, never changed in place, when new
     * decorators are set.
     */
    private List<ModelDecorator> modelDecorators = new ArrayList<>();
    private List<ViewDecorator> viewDecorators = new ArrayList<>();
    private ViewDecoratorFilter decoratorFilter;

    /**
     * Model-to-view factor: a model length times scale gives view pixels.
     */
    private double scale = 1.0;
    /**
     * Rubber band in model coordinates; when non-null it is painted instead of the selection
     * model's own selection rectangle.
     */
    private Rectangle selectionRectangle;
    private EdgePrototype edgePrototype;
    /**
     * The variant, its bounds and its drawable are set or cleared together in setSymbolPrototype;
     * the drawable may stay null when no factory supports the variant, and then only the dashed
     * frame is painted.
     */
    private SymbolVariant prototypeVariant;
    private Rectangle prototypeBounds;
    private Drawable prototypeDrawable;
    /**
     * Compared by identity in setDropTarget, so dragging over the same object does not repaint on
     * each mouse move.
     */
    private MTDataObject dropTarget;
    /**
     * Kept so that the next showContextActions call or dispose can hide the menu still showing.
     */
    private ContextMenu contextMenu;
    /**
     * Makes dispose run its cleanup only once.
     */
    private boolean disposed;

    /**
     * Content changes and loads go through refresh because they can change the model bounds and
     * thus the canvas size; a language change only repaints, since getCanvasSize does not depend
     * on the language.
     */
    private final ModelingModelListener modelListener = new ModelingModelAdapter() {
        @Override
        public void modelChanged(ModelingModelEvent evt) {
            refresh();
        }

        @Override
        public void modelLoaded(ModelingModelEvent evt) {
            refresh();
        }

        @Override
        public void languageChanged(ModelingModelEvent evt) {
            canvas.repaint();
        }
    };

    /**
     * The listeners are held in fields so that dispose can remove the same instances the
     * constructor and setViewDecorators registered.
     */
    private final SelectionListener selectionListener = event -> repaintCanvas();

    private final PropertyChangeListener repaintListener = evt -> repaintCanvas();

    private final ChangeListener filterListener = e -> repaintCanvas();

    /**
     * @param shell the shell the view is shown in
     * @param grid the grid painted on the canvas
     * @param snap the snap manager of the shell
     * @param margin the page margins painted on the canvas
     * @param renderer the renderer of the model; null shows the missing
     * renderer message
     * @param drawableRenderer the renderer of single drawables (the symbol
     * prototype)
     * @param model the model shown
     * @param sel the selection of the model
     * @param repo the repository of the model, whose color scheme is used
     * @param bundle the language bundle
     */
    public DefaultModelingView(ShellImpl shell, Grid grid, SnapManager snap, Margin margin,
            ModelRenderer<Graphics2D> renderer, DrawableRenderer<Graphics2D> drawableRenderer,
            DefaultModelingModel model, DefaultSelectionModel sel, MTRepository repo,
            ResourceBundle bundle) {
        super(new BorderLayout());
        this.model = model;
        this.selectionModel = sel;
        this.grid = grid;
        this.margin = margin;
        this.repository = repo;
        this.bundle = bundle;
        // A null renderer is replaced, so paintModel never has to check for one.
        this.renderer = renderer != null ? renderer : new MissingRendererModelRenderer(bundle);
        this.drawableRenderer = drawableRenderer != null ? drawableRenderer
                : new MissingRendererDrawableRenderer();
        this.initialErrorHandler = model.getDefaultErrorHandler();

        canvas = new CanvasComponent();
        // Drag and drop onto the canvas is handled with both this view and the model, which is how
        // setDropTarget and setDropStarted get called during a drop.
        canvas.setTransferHandler(new ModelingTransferHandler(this, model));

        scrollPane = new JScrollPane(canvas);
        scrollPane.setBorder(null);
        // The viewport background matches the white canvas, so any area the canvas does not cover
        // looks the same.
        scrollPane.getViewport().setBackground(Color.WHITE);
        scrollPane.getVerticalScrollBar().setUnitIncrement(SCROLL_UNIT);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(SCROLL_UNIT);

        toolbar = new ModelingToolbar(bundle);

        add(toolbar, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);

        // Each registration here has a matching removal in dispose; the margin is watched only for
        // its "enabled" and "paperLayout" properties, the grid for all of its properties.
        model.addModelingModelListener(modelListener);
        sel.addSelectionListener(selectionListener);
        if (grid != null) {
            grid.addPropertyChangeListener(repaintListener);
        }
        if (margin != null) {
            margin.addPropertyChangeListener("enabled", repaintListener);
            margin.addPropertyChangeListener("paperLayout", repaintListener);
        }
    }

    /**
     * Replaces the model renderer, e.g. when the renderer service changes.
     *
     * @param renderer the new renderer; null shows the missing renderer
     * message
     */
    public void setRenderer(ModelRenderer<Graphics2D> renderer) {
        this.renderer = renderer != null ? renderer : new MissingRendererModelRenderer(bundle);
        // Clearing both caches makes the next paint hand the current model and decorators to the
        // new renderer; otherwise paintModel would see the same model instance and never call
        // setModel on it.
        renderedModel = null;
        renderedDecorators = null;
        canvas.repaint();
    }

    /**
     * Sets the extension decorators. Those enabled for the model type and by
     * the decorator filter are painted on top of the model.
     */
    public void setModelDecorators(List<ModelDecorator> decorators) {
        // The list is copied so later changes to the caller's list do not reach the canvas, and
        // the cleared cache makes the next paint pass the new enabled set to the renderer.
        modelDecorators = decorators == null ? new ArrayList<>() : new ArrayList<>(decorators);
        renderedDecorators = null;
        canvas.repaint();
    }

    /**
     * @return all extension decorators set, enabled or not
     */
    public List<ModelDecorator> getModelDecorators() {
        return Collections.unmodifiableList(modelDecorators);
    }

    /**
     * Sets the view decorators of the controller, painted after the model
     * decorators.
     *
     * @param decorators the decorators, painted in iteration order
     * @param filter decides which decorators are painted, and which hideable
     * model decorators; null paints all
     */
    public void setViewDecorators(Collection<? extends ViewDecorator> decorators,
            ViewDecoratorFilter filter) {
        viewDecorators = decorators == null ? new ArrayList<>() : new ArrayList<>(decorators);
        // The filter listener is moved only when the filter instance changes, so calling this
        // again with the same filter does not register a second listener.
        if (decoratorFilter != filter) {
            if (decoratorFilter != null) {
                decoratorFilter.removeChangeListener(filterListener);
            }
            decoratorFilter = filter;
            if (filter != null) {
                filter.addChangeListener(filterListener);
            }
        }
        canvas.repaint();
    }

    /**
     * Sets the handler of failed background saves of this model. Removing
     * the handler restores the model's own handler.
     *
     * @param handler the handler, or null
     */
    public void setRemoteChangeHandler(MTRemoteChangeHandler handler) {
        // A null handler restores the one captured in the constructor instead of leaving the model
        // without any.
        model.setDefaultErrorHandler(handler != null ? handler : initialErrorHandler);
    }

    /**
     * Sets the zoom. The preferred size of the canvas follows, and the model
     * point at the centre of the visible area stays there.
     *
     * @param scale the new scale, 1.0 being 100 %; kept between 0.1 and 16
     */
    public void setScale(double scale) {
        // The clamp runs before the equality test, so zooming in again while already at 16 returns
        // here without revalidating or repainting.
        double newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        if (newScale == this.scale) {
            return;
        }
        // The centre of the visible area is converted to model units with the old scale. Example:
        // at scale 1 with visible (200,100,400,300), the centre is model point (400,250); at the
        // new scale 2 the view is scrolled to (400*2-200, 250*2-150) = (600,350), keeping that
        // point centred.
        Rectangle visible = canvas.getVisibleRect();
        double centerX = (visible.x + visible.width / 2.0) / this.scale;
        double centerY = (visible.y + visible.height / 2.0) / this.scale;
        this.scale = newScale;

        // Invalidating and validating first makes the viewport adopt the canvas's new preferred
        // size, so setScrollValue clamps against the rescaled size and not the old one.
        canvas.invalidate();
        scrollPane.validate();
        // An empty visible rectangle, as before the canvas is shown, gives no meaningful centre,
        // so scrolling is skipped.
        if (!visible.isEmpty()) {
            setScrollValue(new Point((int) Math.round(centerX * newScale - visible.width / 2.0),
                    (int) Math.round(centerY * newScale - visible.height / 2.0)));
        }
        canvas.repaint();
    }

    /**
     * @return the zoom, 1.0 being 100 %
     */
    public double getScale() {
        return scale;
    }

    /**
     * Sets the rubber band shown while selecting with the mouse.
     *
     * @param modelRect the rectangle in model coordinates, or null for none
     */
    public void setSelectionRectangle(Rectangle modelRect) {
        // Copies the rectangle so that the caller can keep changing its own instance while
        // dragging without moving what is painted.
        selectionRectangle = modelRect == null ? null : new Rectangle(modelRect);
        canvas.repaint();
    }

    /**
     * Shows a popup pointing at a point of the canvas.
     *
     * @param popup the popup
     * @param viewPoint the point in view coordinates; a point outside the
     * visible area is moved to its edge
     */
    public void showPopup(UIPopup popup, Point viewPoint) {
        Rectangle visible = canvas.getVisibleRect();
        int x = viewPoint.x;
        int y = viewPoint.y;
        // Clamps the anchor into the visible area, last pixel included; with visible (0,0,500,400)
        // the point (620,-10) becomes (499,0). With nothing visible the point is used as given.
        if (!visible.isEmpty()) {
            x = Math.max(visible.x, Math.min(x, visible.x + visible.width - 1));
            y = Math.max(visible.y, Math.min(y, visible.y + visible.height - 1));
        }
        popup.show(canvas, x, y);
    }

    @Override
    public void showErrorMessage(String title, String errors) {
        JTextArea text = new JTextArea(errors);
        text.setEditable(false);
        text.setOpaque(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setColumns(40);
        // Between 1 and 15 rows are shown, counted from the text's line breaks rather than from
        // wrapped lines; a 40-line error shows 15 rows and scrolls.
        text.setRows(Math.min(15, Math.max(1, text.getLineCount())));
        JScrollPane pane = new JScrollPane(text);
        pane.setBorder(null);
        // The text area, scroll pane and viewport are all non-opaque so the dialog's background
        // shows through.
        pane.setOpaque(false);
        pane.getViewport().setOpaque(false);
        JOptionPane.showMessageDialog(this, pane, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Highlights the symbols of a data object dragged over the canvas, or
     * the whole canvas for the model itself.
     *
     * @param dataObject the object under the drop location, or null
     */
    @Override
    public void setDropTarget(MTDataObject dataObject) {
        if (dropTarget != dataObject) {
            dropTarget = dataObject;
            canvas.repaint();
        }
    }

    /**
     * Shows a wait cursor while a drop is being imported.
     */
    @Override
    public void setDropStarted(boolean started) {
        // A null cursor makes the canvas use its parent's cursor again once the drop ends.
        canvas.setCursor(started ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
    }

    @Override
    public void dispose() {
        // Repeated calls return here; the rest detaches every listener, hides any open context
        // menu, removes the transfer handler and drops decorators and prototypes so they are no
        // longer referenced or painted.
        if (disposed) {
            return;
        }
        disposed = true;
        model.removeModelingModelListener(modelListener);
        selectionModel.removeSelectionListener(selectionListener);
        if (grid != null) {
            grid.removePropertyChangeListener(repaintListener);
        }
        if (margin != null) {
            margin.removePropertyChangeListener("enabled", repaintListener);
            margin.removePropertyChangeListener("paperLayout", repaintListener);
        }
        if (decoratorFilter != null) {
            decoratorFilter.removeChangeListener(filterListener);
            decoratorFilter = null;
        }
        if (contextMenu != null) {
            contextMenu.setVisible(false);
            contextMenu = null;
        }
        canvas.setTransferHandler(null);
        viewDecorators = new ArrayList<>();
        modelDecorators = new ArrayList<>();
        edgePrototype = null;
        prototypeVariant = null;
        prototypeDrawable = null;
        dropTarget = null;
    }

    /**
     * Adapts the canvas size to the model and repaints it; the model is
     * handed to the renderer anew on the next paint.
     */
    @Override
    public void refresh() {
        // Clearing the cached model makes the next paint call setModel again, and revalidation
        // asks the canvas for a preferred size recomputed from the possibly changed model bounds.
        renderedModel = null;
        canvas.revalidate();
        canvas.repaint();
    }

    /**
     * Shows the symbol that is about to be placed.
     *
     * @param symbolType the variant placed, or null to remove the prototype
     * @param symbolBounds the bounds in model coordinates
     */
    @Override
    public void setSymbolPrototype(SymbolVariant symbolType, Rectangle symbolBounds) {
        // Either argument being null removes the whole prototype.
        if (symbolType == null || symbolBounds == null) {
            prototypeVariant = null;
            prototypeBounds = null;
            prototypeDrawable = null;
        } else {
            // The drawable is looked up only when the variant changes, so moving the prototype
            // around, which only changes the bounds, does not search the factories again.
            if (!symbolType.equals(prototypeVariant)) {
                prototypeDrawable = findDrawable(symbolType);
            }
            prototypeVariant = symbolType;
            prototypeBounds = new Rectangle(symbolBounds);
        }
        canvas.repaint();
    }

    /**
     * Shows the edge being drawn.
     *
     * @param prototype the edge prototype, or null to remove it
     */
    @Override
    public void setEdgePrototype(EdgePrototype prototype) {
        edgePrototype = prototype;
        canvas.repaint();
    }

    /**
     * @return the canvas component, which receives the mouse and key events
     */
    @Override
    public JComponent getViewComponent() {
        return canvas;
    }

    /**
     * Shows a context menu.
     *
     * @param title the heading of the menu, may be null
     * @param actions the actions; groups without a title become sections
     * @param point the location in view coordinates
     */
    @Override
    public void showContextActions(String title, List<ModelingAction> actions, Point point) {
        // Any menu still showing is hidden first, and a call with no actions leaves no menu at
        // all.
        if (contextMenu != null) {
            contextMenu.setVisible(false);
        }
        if (actions == null || actions.isEmpty()) {
            contextMenu = null;
            return;
        }
        ContextMenu menu = new ContextMenu();
        // Counts the disabled header item and the separator, so the check after adding the actions
        // can tell whether any action item was added.
        int headerItems = 0;
        if (title != null && !title.isEmpty()) {
            menu.setLabel(title);
            JMenuItem header = new JMenuItem(title);
            header.setEnabled(false);
            header.setFont(header.getFont().deriveFont(Font.BOLD));
            menu.add(header);
            menu.addSeparator();
            headerItems = 2;
        }
        menu.add(actions, null);
        // When the actions produced no items beyond the header, the menu is dropped instead of
        // showing a heading alone; with a title, a count of 2 means nothing was added.
        if (menu.getComponentCount() <= headerItems) {
            contextMenu = null;
            return;
        }
        contextMenu = menu;
        // the keyboard shortcuts of the canvas work again once the menu closes
        canvas.requestFocusInWindow();
        menu.show(canvas, point.x, point.y);
    }

    @Override
    public void setToolbarActions(List<ModelingActionGroup> actionGroups) {
        // A null list sets up the toolbar with an empty list of groups.
        toolbar.setupToolBar(actionGroups == null ? Collections.emptyList() : actionGroups);
        toolbar.repaint();
    }

    /**
     * @return the visible part of the canvas in view coordinates
     */
    @Override
    public Rectangle getCurrentViewRect() {
        return canvas.getVisibleRect();
    }

    @Override
    public int getViewUnits(int modelUnits) {
        // Rounds to the nearest pixel: 25 model units at scale 1.5 give 37.5, which rounds to 38.
        return (int) Math.round(modelUnits * scale);
    }

    @Override
    public int getModelUnits(int viewUnits) {
        // Rounds to the nearest model unit: 38 view pixels at scale 1.5 give 25.33, which becomes
        // 25.
        return (int) Math.round(viewUnits / scale);
    }

    @Override
    public Point getModelPoint(Point p) {
        if (p == null) {
            return null;
        }
        // Floors rather than rounds, so each view pixel maps to the model unit it lies in: view x
        // 299 at scale 2 is 149.5 and gives 149, where rounding would give 150.
        return new Point((int) Math.floor(p.x / scale), (int) Math.floor(p.y / scale));
    }

    @Override
    public Point getViewPoint(Point p) {
        if (p == null) {
            return null;
        }
        // Unlike getModelPoint this rounds, matching getViewUnits.
        return new Point((int) Math.round(p.x * scale), (int) Math.round(p.y * scale));
    }

    /**
     * @return the smallest view rectangle covering the model rectangle
     */
    @Override
    public Rectangle getViewRect(Rectangle bounds) {
        if (bounds == null) {
            return null;
        }
        // The left and top edges are floored and the right and bottom edges ceiled so the result
        // always covers the model rectangle: model (3,3,5,5) at scale 1.5 gives edges 4.5 and 12,
        // so the view rectangle is (4,4,8,8).
        int x1 = (int) Math.floor(bounds.x * scale);
        int y1 = (int) Math.floor(bounds.y * scale);
        int x2 = (int) Math.ceil((bounds.x + bounds.width) * scale);
        int y2 = (int) Math.ceil((bounds.y + bounds.height) * scale);
        return new Rectangle(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * @return the smallest model rectangle covering the view rectangle
     */
    @Override
    public Rectangle getModelRect(Rectangle bounds) {
        if (bounds == null) {
            return null;
        }
        // Same covering rule in reverse: view (10,10,15,15) at scale 2 gives edges 5 and 12.5, so
        // the model rectangle is (5,5,8,8).
        int x1 = (int) Math.floor(bounds.x / scale);
        int y1 = (int) Math.floor(bounds.y / scale);
        int x2 = (int) Math.ceil((bounds.x + bounds.width) / scale);
        int y2 = (int) Math.ceil((bounds.y + bounds.height) / scale);
        return new Rectangle(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * @return the scroll position: the view point at the top left corner of
     * the visible area
     */
    @Override
    public Point getScrollValue() {
        return scrollPane.getViewport().getViewPosition();
    }

    /**
     * Scrolls so that the given view point is at the top left corner of the
     * visible area, as far as the canvas size allows.
     */
    @Override
    public void setScrollValue(Point point) {
        JViewport viewport = scrollPane.getViewport();
        Dimension viewSize = viewport.getViewSize();
        Dimension extent = viewport.getExtentSize();
        // The position is clamped into the scrollable range: with a canvas 1000 wide and an extent
        // of 400, x = 800 becomes 600 and x = -50 becomes 0; a canvas narrower than the extent
        // always gives 0.
        int x = Math.max(0, Math.min(point.x, viewSize.width - extent.width));
        int y = Math.max(0, Math.min(point.y, viewSize.height - extent.height));
        viewport.setViewPosition(new Point(x, y));
    }

    /**
     * Scrolls vertically.
     *
     * @param forward true scrolls down, false up
     * @param unitIncrement the distance in view pixels
     */
    @Override
    public void scrollView(boolean forward, int unitIncrement) {
        JScrollBar bar = scrollPane.getVerticalScrollBar();
        // Here the distance is in pixels, unlike the horizontal variant; the scroll bar's range
        // model keeps the value within bounds.
        bar.setValue(bar.getValue() + (forward ? unitIncrement : -unitIncrement));
    }

    /**
     * Scrolls horizontally.
     *
     * @param right true scrolls right, false left
     * @param increment the distance in unit increments of the scroll bar
     */
    @Override
    public void scrollViewInScrollbarUnits(boolean right, int increment) {
        JScrollBar bar = scrollPane.getHorizontalScrollBar();
        // The bar's unit increment is the one set in the constructor, so with 16-pixel units an
        // increment of 3 scrolls 48 pixels.
        int distance = increment * bar.getUnitIncrement(right ? 1 : -1);
        bar.setValue(bar.getValue() + (right ? distance : -distance));
    }

    /**
     * Shows the icon of a symbol variant the way it can be used in this
     * view: greyed out while the model is read-only or when the model type
     * has no such symbols.
     */
    @Override
    public Icon transformSymbolIcon(SymbolVariant type, Icon originalIcon) {
        // An icon without a positive size is returned unchanged, since a BufferedImage needs a
        // positive width and height.
        if (originalIcon == null || originalIcon.getIconWidth() <= 0
                || originalIcon.getIconHeight() <= 0) {
            return originalIcon;
        }
        MTEditState editState = model.getEditState();
        // A missing edit state counts as editable, and a variant without a type, or a model
        // without a symbol type list, counts as known, so only a definite read-only state or an
        // unlisted type greys the icon.
        boolean editable = editState == null || editState.isEditable();
        boolean known = type == null || type.getType() == null || isModelSymbolType(type.getType());
        if (editable && known) {
            return originalIcon;
        }
        // The icon is painted into an ARGB image so its transparency is kept, and the grey filter
        // is applied to that image.
        BufferedImage image = new BufferedImage(originalIcon.getIconWidth(),
                originalIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        originalIcon.paintIcon(canvas, g, 0, 0);
        g.dispose();
        return new ImageIcon(GrayFilter.createDisabledImage(image));
    }

    private void repaintCanvas() {
        canvas.repaint();
    }

    private boolean isModelSymbolType(SymbolType type) {
        List<SymbolType> types = model.getSymbolTypes();
        // A null list places no restriction, so every type counts as belonging to the model.
        if (types == null) {
            return true;
        }
        for (SymbolType t : types) {
            // A type matches by identity or by equal IDs, so a different instance with the same ID
            // also counts.
            if (t == type || (t != null && t.getID() != null && t.getID().equals(type.getID()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the drawable of a symbol variant among the drawable factories.
     */
    private Drawable findDrawable(SymbolVariant variant) {
        // Returns null when the extension framework is not running; otherwise the first factory,
        // in the order the framework returns its services, that supports the variant creates the
        // drawable.
        if (!ExtensionFramework.isStarted()) {
            return null;
        }
        for (DrawableFactory factory : ExtensionFramework.getServices(DrawableFactory.class)) {
            if (factory.supportsSymbolVariant(variant)) {
                return factory.createDrawable(variant);
            }
        }
        return null;
    }

    private MTColorScheme getColorScheme() {
        // Without a repository there is no scheme, and paintModel then does not set one on the
        // renderer.
        return repository == null ? null : repository.getCurrentColorScheme();
    }

    /**
     * @return the canvas size in view units: the model plus free space,
     * within the maximum model size
     */
    private Dimension getCanvasSize() {
        // Example: model bounds (50,20,700,500) give 750 by 520, plus free space 1150 by 920; a
        // maximum size of 1000 by 2000 makes it 1000 by 920, which at scale 0.5 is a canvas of 500
        // by 460 pixels. Space left of and above the model counts because the right and bottom
        // edges are used; an empty model still gets 400 by 400 model units.
        int width = 0;
        int height = 0;
        MTCompleteModel data = model.getModelData();
        Rectangle bounds = data == null ? null : data.getBounds();
        if (bounds != null) {
            width = Math.max(0, bounds.x + bounds.width);
            height = Math.max(0, bounds.y + bounds.height);
        }
        width += FREE_SPACE;
        height += FREE_SPACE;
        Dimension max = model.getMaximumModelSize();
        if (max != null) {
            width = Math.min(width, max.width);
            height = Math.min(height, max.height);
        }
        return new Dimension(getViewUnits(width), getViewUnits(height));
    }

    private List<ModelDecorator> getEnabledModelDecorators() {
        // Builds a fresh list on each paint; paintModel compares it element by element with the
        // last list handed over, so the renderer is told only when the enabled set actually
        // changes.
        List<ModelDecorator> result = new ArrayList<>();
        for (ModelDecorator decorator : modelDecorators) {
            if (decorator.isEnabled(model.getModelType())
                    && (decoratorFilter == null || decoratorFilter.isEnabled(decorator))) {
                result.add(decorator);
            }
        }
        return result;
    }

    private void paintCanvas(Graphics g) {
        // Without a clip from Swing, the visible part of the canvas is repainted.
        Rectangle clip = g.getClipBounds();
        if (clip == null) {
            clip = canvas.getVisibleRect();
        }
        // A copy of the graphics is used so that the hints, colours and strokes set while painting
        // do not leak back to Swing's graphics, and it is disposed in the finally block.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(Color.WHITE);
            // The canvas declares itself opaque, so every pixel of the clip has to be painted,
            // starting with white.
            g2.fill(clip);

            paintGrid(g2, clip);

            // The view clip is converted to model units and grown by one unit on every side, so
            // content that straddles the clip border after rounding is still repainted.
            Rectangle modelClip = getModelRect(clip);
            modelClip.grow(1, 1);
            paintModel(g2, modelClip);
            paintViewDecorators(g2, modelClip);
            paintSelection(g2);
            paintEdgePrototype(g2);
            paintSymbolPrototype(g2, modelClip);
            paintDropTarget(g2);
            paintMargin(g2, clip);
        } finally {
            g2.dispose();
        }
    }

    /**
     * Scales first and clips afterwards, so the clip is taken in model units; each caller disposes
     * the returned graphics.
     */
    private Graphics2D createModelGraphics(Graphics2D g, Rectangle modelClip) {
        Graphics2D mg = (Graphics2D) g.create();
        mg.scale(scale, scale);
        mg.clip(modelClip);
        return mg;
    }

    private void paintModel(Graphics2D g, Rectangle modelClip) {
        MTCompleteModel data = model.getModelData();
        if (data == null) {
            return;
        }
        // The renderer is read once, so the whole pass uses the same instance.
        ModelRenderer<Graphics2D> r = renderer;
        Graphics2D mg = createModelGraphics(g, modelClip);
        try {
            // setModel is called only when the model data instance differs from the last one
            // handed over; refresh and setRenderer force it by clearing the cache.
            if (renderedModel != data) {
                r.setModel(data);
                renderedModel = data;
            }
            List<ModelDecorator> decorators = getEnabledModelDecorators();
            if (!decorators.equals(renderedDecorators)) {
                r.setDecorators(decorators);
                renderedDecorators = decorators;
            }
            // Layers, language, colour scheme, the shadow setting read from
            // ApplicationProfileDudemeister and the clip are set on every paint, since no cache
            // tracks them.
            r.setLayers(model.getVisibleLayers());
            MTLanguage language = model.getLanguage();
            r.setLanguages(language == null ? Collections.emptyList()
                    : Collections.singleton(language));
            MTColorScheme scheme = getColorScheme();
            if (scheme != null) {
                r.setColorScheme(scheme);
            }
            try {
                r.setAttribute("use.shadows", ApplicationProfileDudemeister.instance().isDrawShadows());
            } catch (IllegalArgumentException ex) {
                // the renderer draws no shadows
            }
            r.setBackgroundColor(null);
            r.setClip(modelClip);
            // A runtime failure anywhere in this pass is logged, and the later layers are still
            // painted.
            r.render(mg);
        } catch (RuntimeException ex) {
            LOG.log(Level.WARNING, "The model could not be rendered", ex);
        } finally {
            mg.dispose();
        }
    }

    private void paintViewDecorators(Graphics2D g, Rectangle modelClip) {
        // Each decorator gets its own scaled, clipped graphics, so the stroke, colour or transform
        // one decorator leaves does not reach the next, and one failing decorator is logged
        // without stopping the others.
        for (ViewDecorator decorator : new ArrayList<>(viewDecorators)) {
            if (decoratorFilter != null && !decoratorFilter.isEnabled(decorator)) {
                continue;
            }
            Graphics2D mg = createModelGraphics(g, modelClip);
            try {
                decorator.paint(mg);
            } catch (RuntimeException ex) {
                LOG.log(Level.WARNING, "Decorator " + decorator.getName() + " failed to paint", ex);
            } finally {
                mg.dispose();
            }
        }
    }

    private void paintSelection(Graphics2D g) {
        Selection current = selectionModel.getCurrentSelection();
        Selection future = selectionModel.getFutureSelection();
        MTLanguage language = model.getLanguage();
        MTCompleteVertex lead = current.getLeadSelection();
        // Selection marks are drawn on the unscaled view graphics, so model shapes are scaled by
        // this transform and points by getViewPoint; stroke widths and handle sizes thus stay in
        // view pixels at every zoom.
        AffineTransform toView = AffineTransform.getScaleInstance(scale, scale);

        for (MTCompleteEdge edge : current.getEdges()) {
            // Edges without a path or without control points have nothing to mark.
            if (edge.getPath() == null || edge.getPath().getControlPoints().isEmpty()) {
                continue;
            }
            Shape path = toView.createTransformedShape(edge.getPath().createShape());
            // A wide see-through stroke is drawn first and a thin accent line over it, making the
            // selected edge stand out while the edge itself remains visible.
            g.setColor(SELECTION_FILL);
            g.setStroke(new BasicStroke(6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(path);
            g.setStroke(new BasicStroke(1f));
            g.setColor(UIColorScheme.PELRABEX_SELECTION_ACCENT);
            g.draw(path);
            for (Point p : edge.getPath().getControlPoints()) {
                paintHandle(g, getViewPoint(p), false);
            }
            if (current.isLabelSelection()) {
                paintOutline(g, edge.getLabelBounds(language));
            }
        }
        // The segment about to be selected is highlighted only when both of its two end points are
        // present.
        if (future.isEdgeSegmentSelection() && future.getEdgeSegment() != null) {
            Point[] segment = future.getEdgeSegment();
            if (segment.length == 2 && segment[0] != null && segment[1] != null) {
                Point a = getViewPoint(segment[0]);
                Point b = getViewPoint(segment[1]);
                g.setColor(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
                g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(new Line2D.Double(a, b));
                g.setStroke(new BasicStroke(1f));
            }
        }
        if (future.isEdgeControlPointSelection() && future.getEdgeControlPoint() != null) {
            paintHandle(g, getViewPoint(future.getEdgeControlPoint()), true);
        }

        for (MTCompleteVertex vertex : current.getVertices()) {
            Rectangle bounds = getViewRect(vertex.getBounds());
            if (bounds == null) {
                continue;
            }
            // In label selection only the label outline is painted, with no box or handles for the
            // vertex.
            if (current.isLabelSelection()) {
                paintOutline(g, vertex.getLabelBounds(language));
                continue;
            }
            g.setColor(UIColorScheme.PELRABEX_SELECTION_ACCENT);
            g.setStroke(vertex.isFrozen() ? DASHED : new BasicStroke(1f));
            g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
            g.setStroke(new BasicStroke(1f));
            // Frozen vertices get a dashed box and, like vertices the model does not allow to
            // resize, no handles.
            if (vertex.isFrozen() || !model.isResizable(vertex)) {
                continue;
            }
            // The lead vertex has filled handles only while several vertices are selected.
            boolean isLead = vertex == lead && current.isMultipleSelection();
            int cx = bounds.x + bounds.width / 2;
            int cy = bounds.y + bounds.height / 2;
            int right = bounds.x + bounds.width;
            int bottom = bounds.y + bounds.height;
            // Eight handles on the corners and edge midpoints, clockwise from top left: bounds
            // (10,20,40,30) give handles at (10,20), (30,20), (50,20), (50,35), (50,50), (30,50),
            // (10,50) and (10,35).
            for (Point p : new Point[]{
                new Point(bounds.x, bounds.y), new Point(cx, bounds.y), new Point(right, bounds.y),
                new Point(right, cy), new Point(right, bottom), new Point(cx, bottom),
                new Point(bounds.x, bottom), new Point(bounds.x, cy)}) {
                paintHandle(g, p, isLead);
            }
        }

        // The rubber band set on this view takes precedence over the one kept by the selection
        // model.
        Rectangle rubberBand = selectionRectangle != null ? selectionRectangle
                : selectionModel.getSelectionRect();
        if (rubberBand != null) {
            Rectangle r = getViewRect(normalize(rubberBand));
            g.setColor(SELECTION_FILL);
            g.fill(r);
            g.setColor(UIColorScheme.PELRABEX_SELECTION_ACCENT);
            g.setStroke(DASHED);
            g.drawRect(r.x, r.y, r.width, r.height);
            g.setStroke(new BasicStroke(1f));
        }
    }

    /** A rectangle dragged up or left has a negative size. */
    private static Rectangle normalize(Rectangle r) {
        // Example: (100,80,-30,-20), dragged up and left from (100,80), becomes (70,60,30,20).
        int x = Math.min(r.x, r.x + r.width);
        int y = Math.min(r.y, r.y + r.height);
        return new Rectangle(x, y, Math.abs(r.width), Math.abs(r.height));
    }

    private void paintOutline(Graphics2D g, Rectangle modelBounds) {
        if (modelBounds == null) {
            return;
        }
        Rectangle r = getViewRect(modelBounds);
        g.setColor(UIColorScheme.PELRABEX_SELECTION_ACCENT);
        g.setStroke(DASHED);
        // The outline is drawn one pixel outside the label bounds so it does not cover the label's
        // own edge.
        g.drawRect(r.x - 1, r.y - 1, r.width + 2, r.height + 2);
        g.setStroke(new BasicStroke(1f));
    }

    private void paintHandle(Graphics2D g, Point viewPoint, boolean filled) {
        // HANDLE_SIZE / 2 is 3, so a handle at (30,20) is a 7-pixel square whose top left corner
        // is (27,17).
        int half = HANDLE_SIZE / 2;
        Rectangle r = new Rectangle(viewPoint.x - half, viewPoint.y - half, HANDLE_SIZE, HANDLE_SIZE);
        g.setColor(filled ? UIColorScheme.PELRABEX_SELECTION_ACCENT : Color.WHITE);
        g.fill(r);
        g.setColor(UIColorScheme.PELRABEX_SELECTION_ACCENT);
        g.draw(r);
    }

    private void paintEdgePrototype(Graphics2D g) {
        EdgePrototype prototype = edgePrototype;
        if (prototype == null || prototype.isEmpty()) {
            return;
        }
        MTCompleteVertex from = prototype.getFromVertex();
        MTCompleteVertex to = prototype.getToVertex();
        g.setColor(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
        g.setStroke(new BasicStroke(2f));
        // The start and end vertices are framed two pixels outside their bounds, so the frame
        // clears the vertex outline.
        if (from != null) {
            Rectangle r = getViewRect(from.getBounds());
            g.drawRect(r.x - 2, r.y - 2, r.width + 4, r.height + 4);
        }
        if (to != null) {
            Rectangle r = getViewRect(to.getBounds());
            g.drawRect(r.x - 2, r.y - 2, r.width + 4, r.height + 4);
        }
        Shape shape = prototype.getShape();
        if (shape != null) {
            g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                    10f, new float[]{6f, 4f}, 0f));
            // The path is given in model coordinates and is scaled here, so its dash pattern stays
            // in view pixels.
            g.draw(AffineTransform.getScaleInstance(scale, scale).createTransformedShape(shape));
        }
        g.setStroke(new BasicStroke(1f));
        List<Point> points = prototype.getPoints();
        if (points != null) {
            for (Point p : points) {
                paintHandle(g, getViewPoint(p), true);
            }
        }
    }

    private void paintSymbolPrototype(Graphics2D g, Rectangle modelClip) {
        SymbolVariant variant = prototypeVariant;
        Rectangle bounds = prototypeBounds;
        if (variant == null || bounds == null) {
            return;
        }
        // The drawable is painted at half opacity in model coordinates; without a drawable only
        // the dashed frame shows where the symbol would go.
        if (prototypeDrawable != null) {
            Graphics2D mg = createModelGraphics(g, modelClip);
            try {
                mg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                MTColorScheme scheme = getColorScheme();
                // The colour transformer is looked up per variant in the current scheme; without a
                // scheme the renderer gets none.
                MTColorTransformer transformer = scheme == null ? null : scheme.getTransformer(variant);
                drawableRenderer.render(mg, null, prototypeDrawable, bounds, model.getLanguage(),
                        transformer, null, null, null);
            } catch (RuntimeException ex) {
                LOG.log(Level.WARNING, "The symbol prototype could not be rendered", ex);
            } finally {
                mg.dispose();
            }
        }
        Rectangle r = getViewRect(bounds);
        g.setColor(UIColorScheme.PELRABEX_SELECTION_ACCENT);
        g.setStroke(DASHED);
        g.drawRect(r.x, r.y, r.width, r.height);
        g.setStroke(new BasicStroke(1f));
    }

    private void paintDropTarget(Graphics2D g) {
        MTDataObject target = dropTarget;
        // Objects are matched by UUID, so a target without one is never highlighted.
        if (target == null || target.getUUID() == null) {
            return;
        }
        g.setColor(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
        g.setStroke(new BasicStroke(3f));
        MTCompleteModel data = model.getModelData();
        // When the target is the model itself, the visible area is framed, inset so the 3-pixel
        // stroke stays inside it.
        if (data != null && target.getUUID().equals(data.getUUID())) {
            Rectangle visible = canvas.getVisibleRect();
            g.drawRect(visible.x + 1, visible.y + 1, visible.width - 3, visible.height - 3);
        } else {
            // Every visible vertex whose symbol has the target's UUID is framed, so one symbol
            // shown in several places is highlighted at each of them.
            for (MTCompleteVertex vertex : model.getVisibleVertices()) {
                if (vertex.getSymbol() != null && target.getUUID().equals(vertex.getSymbol().getUUID())) {
                    Rectangle r = getViewRect(vertex.getBounds());
                    g.draw(new RoundRectangle2D.Double(r.x - 4, r.y - 4, r.width + 8, r.height + 8, 8, 8));
                }
            }
        }
        g.setStroke(new BasicStroke(1f));
    }

    private void paintGrid(Graphics2D g, Rectangle clip) {
        if (grid == null || !grid.isOn() || grid.getSize() <= 0) {
            return;
        }
        double step = grid.getSize() * scale;
        // Dots closer than 4 pixels are not drawn: grid size 10 at scale 0.3 gives a 3-pixel step
        // and no grid.
        if (step < 4) {
            return;
        }
        g.setColor(GRID_COLOR);
        int dot = scale >= 2 ? 2 : 1;
        // The first dot index is rounded up, so painting starts at the first dot at or after the
        // clip edge: step 15 and clip x 40 give index 3 and the first column at x = 45.
        long firstX = (long) Math.ceil(clip.x / step);
        long firstY = (long) Math.ceil(clip.y / step);
        for (long i = firstX; i * step <= clip.x + clip.width; i++) {
            int x = (int) Math.round(i * step);
            for (long j = firstY; j * step <= clip.y + clip.height; j++) {
                int y = (int) Math.round(j * step);
                g.fillRect(x, y, dot, dot);
            }
        }
    }

    private void paintMargin(Graphics2D g, Rectangle clip) {
        if (margin == null || !margin.isEnabled()) {
            return;
        }
        PaperLayout layout = margin.getCurrentPaperLayout();
        if (layout == null) {
            return;
        }
        // The page size and margin are treated as model units and scaled to view pixels.
        double pageWidth = layout.getWidth().getValue() * scale;
        double pageHeight = layout.getHeight().getValue() * scale;
        double inset = layout.getMargin() == null ? 0 : layout.getMargin().getValue() * scale;
        if (pageWidth < 1 || pageHeight < 1) {
            return;
        }
        // Pages are tiled from the origin and only those meeting the clip are drawn: page width
        // 300 pixels and clip x from 250 to 950 give columns 0 to 3.
        int firstColumn = (int) Math.floor(clip.x / pageWidth);
        int lastColumn = (int) Math.floor((clip.x + clip.width) / pageWidth);
        int firstRow = (int) Math.floor(clip.y / pageHeight);
        int lastRow = (int) Math.floor((clip.y + clip.height) / pageHeight);
        for (int column = firstColumn; column <= lastColumn; column++) {
            for (int row = firstRow; row <= lastRow; row++) {
                // Each page's edges are rounded from its index rather than by adding widths, so
                // neighbouring pages share edges and rounding errors do not build up across
                // columns.
                int x = (int) Math.round(column * pageWidth);
                int y = (int) Math.round(row * pageHeight);
                int w = (int) Math.round((column + 1) * pageWidth) - x;
                int h = (int) Math.round((row + 1) * pageHeight) - y;
                g.setColor(MARGIN_COLOR);
                g.setStroke(new BasicStroke(1f));
                g.drawRect(x, y, w, h);
                // The inner margin rectangle is drawn only when both opposite insets fit inside
                // the page.
                if (inset > 0 && 2 * inset < Math.min(w, h)) {
                    int in = (int) Math.round(inset);
                    g.setColor(GRID_COLOR);
                    g.setStroke(DASHED);
                    g.drawRect(x + in, y + in, w - 2 * in, h - 2 * in);
                }
            }
        }
        g.setStroke(new BasicStroke(1f));
    }

    /**
     * The canvas component inside the scroll pane. It fills the viewport when
     * the model is smaller.
     */
    private final class CanvasComponent extends JComponent implements Scrollable {

        CanvasComponent() {
            // Opaque matches paintCanvas filling every pixel, and focusable lets the canvas take
            // keyboard focus for the key listeners and the focus request in showContextActions.
            setOpaque(true);
            setFocusable(true);
            setBackground(Color.WHITE);
        }

        @Override
        public Dimension getPreferredSize() {
            // An explicitly set preferred size wins; otherwise the size is recomputed from the
            // model and scale on each call, which is what revalidate relies on.
            if (isPreferredSizeSet()) {
                return super.getPreferredSize();
            }
            return getCanvasSize();
        }

        @Override
        protected void paintComponent(Graphics g) {
            paintCanvas(g);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return SCROLL_UNIT;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            int extent = orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
            // A block scroll moves the visible extent minus one unit, so 16 pixels of the previous
            // view stay visible: a 500-pixel high viewport scrolls by 484, and never by less than
            // 16.
            return Math.max(SCROLL_UNIT, extent - SCROLL_UNIT);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // When the viewport is larger than the model's canvas, the canvas is stretched to fill
            // it and the whole area is painted; when smaller, the canvas keeps its preferred size
            // and the scroll bars appear.
            return getParent() instanceof JViewport
                    && getParent().getWidth() > getPreferredSize().width;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return getParent() instanceof JViewport
                    && getParent().getHeight() > getPreferredSize().height;
        }
    }
}
