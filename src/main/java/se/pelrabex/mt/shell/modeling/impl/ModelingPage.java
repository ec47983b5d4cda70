/*
 * Builds one editing page for a single model, with a modeling view that draws the model and an
 * attribute view for the selected elements. Both views share a DefaultModelingModel and a
 * DefaultSelectionModel, and a DefaultModelingController drives them. The constructor creates
 * these parts in dependency order and registers a shared "view-model-matrix" menu item. That
 * item's listener swaps the page's container between the bare modeling view and a vertical split
 * pane that adds the attribute view below it. Model events are passed on to registered
 * ChangeListeners, and a removed model also closes the page in the shell. Most setters forward
 * extension lists to the controller or a view, and dispose undoes the registrations the
 * constructor made.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionGroup;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.DefaultShellActions;
import se.pelrabex.mt.shell.modeling.ModelingModel;
import se.pelrabex.mt.shell.modeling.ModelingModelAdapter;
import se.pelrabex.mt.shell.modeling.ModelingModelEvent;
import se.pelrabex.mt.shell.modeling.ModelingModelListener;
import se.pelrabex.mt.shell.modeling.impl.dnd.ModelingClipboardHandler;
import se.pelrabex.mt.shell.modeling.selection.SelectionListener;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelectionModel;
import se.pelrabex.mt.shell.renderutil.ImageRendererUtil;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * A class that handles one modeling area for a certain model. There is a top
 * view that is used to render the model, and there might also be a lower
 * view that shows the attributes of the selected diagram elements.
 */
public class ModelingPage implements Page<MTModelHeader> {
    /**
     * Used only to look up the label of the shared menu item that toggles the attribute table.
     */
    private final ResourceBundle langBundle
            = Babel.getInstance().getLanguageBundle();

    /**
     * Static, so it is shared by every page: true means the attribute table is hidden. The toggle
     * listener writes it, and initViewContainer reads it so that a new page opens with the layout
     * chosen last.
     */
    public static boolean maximizeViewPane = true;

    /**
     * Returned by getComponent. Its only child, at index 0, is either modelingView or splitPane,
     * and toggleMaximizeViewPane tells the current layout from which one it is.
     */
    private JComponent viewContainer;
    /**
     * The bottom component is always bottomView. The top holds modelingView only while the
     * attribute table is shown, and a placeholder label otherwise.
     */
    private JSplitPane splitPane;
    private final AttributeView bottomView;
    private final DefaultModelingView modelingView;
    private DefaultModelingModel model;
    private final DefaultBreakdownsModel breakdowns;
    private final DefaultSelectionModel selectionModel;
    private final DefaultModelingController controller;
    /**
     * Keyed by icon size in pixels. getIcon returns null for any size that neither the constructor
     * nor setIcon has put.
     */
    private final Map<Integer, Icon> iconMap;
    private final ImageRendererUtil imageRenderer;
    private final MTStore store;

    private EventListenerList changeListenerList;
    private ShellImpl shell;
    private final AttributeFilter attributeFilter;
    /**
     * Returned by the shell when the menu item is registered. Its SELECTED_KEY value mirrors
     * whether the attribute table is visible.
     */
    private Action sharedToggleMaximizeViewAreaAction;
    private ActionListener toggleMaximizeViewArea;

    /**
     *
     * @param shell The main shell
     * @param renderer The renderer that shall be used by the new page
     * @param factory The factory that is used to create browser icons
     * @param drawableRenderer The drawable renderer
     * @param model The model that shall be viewed in this editing area
     * @param store The store, where models can be saved and loaded
     * @param extensions A collection with all extensions that might be used in
     * the model
     * @param bundle The main language bundle
     */
    public ModelingPage(ShellImpl shell, final ModelRenderer renderer,
            DrawableIconFactory factory, DrawableRenderer drawableRenderer,
            MTCompleteModel model,
            MTStore store, Collection<ModelExtension> extensions,
            final ResourceBundle bundle, AttributeFilter attributeFilter,
            AttributeEventHandler attributeEventHandler,
            RendererService rendererService) {
        // A null model is rejected before any field is assigned, so no listener or menu item is
        // registered for a page that never exists.
        if (model == null) {
            throw new IllegalStateException("Model is null, insufficient "
                    + "permissions?");
        } else {
            this.store = store;
            this.attributeFilter = attributeFilter;
            this.model = new DefaultModelingModel(store, model, extensions,
                    shell);
            this.shell = shell;
            // The wrapped model listens for language changes in the store; dispose removes it
            // again.
            this.store.addLanguageListener(this.model);
            selectionModel = new DefaultSelectionModel(this.model);
            modelingView = new DefaultModelingView(shell, shell.getGrid(),
                    shell.getSnapManager(),
                    shell.getMargin(),
                    renderer, drawableRenderer, this.model,
                    selectionModel, store.getCurrentRepository(), bundle);
            bottomView = new AttributeView(this.model,
                    attributeEventHandler, selectionModel,
                    factory, bundle);
            // titleChangeListener is an instance field initializer, so it is already assigned when
            // the constructor body runs here.
            this.model.addModelingModelListener(titleChangeListener);
            breakdowns = new DefaultBreakdownsModel(store);
            imageRenderer = new ImageRendererUtil(rendererService,
                    store.getCurrentRepository(), store.getCurrentLanguage());

            ModelingClipboardHandler clipboardHandler = new
                    ModelingClipboardHandler(imageRenderer);

            // The layout is toggled first, and the flag is derived afterwards. For a checkbox menu
            // item, "selected" means the table is now shown, so the flag is its negation. For
            // other sources the flag is read from the container: if its first child is no longer
            // splitPane, the table is hidden and the flag becomes true.
            toggleMaximizeViewArea = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    toggleMaximizeViewPane();
                    if (e.getSource() instanceof JCheckBoxMenuItem) {
                        boolean showsAttributeTable = ((JCheckBoxMenuItem) e.
                                getSource()).isSelected();
                        maximizeViewPane = !showsAttributeTable;
                    } else {
                        maximizeViewPane = viewContainer.getComponent(0) != splitPane;
                    }
                    // SELECTED_KEY is set to true when the table is shown and to null, not false,
                    // when it is hidden.
                    sharedToggleMaximizeViewAreaAction.putValue(Action.
                            SELECTED_KEY, !maximizeViewPane ? true : null);
                }
            };

            // The listener must exist before this call because it is registered here. dispose
            // removes the item with the same id and the same listener instance.
            sharedToggleMaximizeViewAreaAction = shell.getShellActions().
                    addSharedMenuItem("view-model-matrix",
                            DefaultShellActions.MenuID.VIEW, langBundle.
                            getString("view.menu.toggle.model.matrix"),
                            new HiDpiIcon(URLS.
                                    createURL("icon:t24/window_split_ver.png")),
                            toggleMaximizeViewArea, true);
            sharedToggleMaximizeViewAreaAction.putValue("toolIcon",
                    new HiDpiIcon(URLS.createURL("icon:t24/window_split_ver.png")));
            // Wraps the shared action in a one-entry group that the controller receives.
            ModelingActionGroup toggleMaximizeViewAreaAction = 
                    createToggleMaximizeViewAreaAction(
                    sharedToggleMaximizeViewAreaAction);

            // Created after the view, selection model, clipboard handler, breakdowns and toggle
            // group, since all of them are passed in.
            controller = new DefaultModelingController(shell,
                    this.model,
                    modelingView,
                    selectionModel,
                    factory,
                    store.getCurrentRepository(),
                    clipboardHandler, breakdowns,
                    toggleMaximizeViewAreaAction);

            // Icons for the model's type are prebuilt at 16, 24 and 32 pixels; setIcon can replace
            // them or add other sizes.
            this.iconMap = new HashMap<Integer, Icon>();
            this.iconMap.put(16, factory.createDrawableIcon(model.getType(),
                    new Dimension(16, 16)));
            this.iconMap.put(24, factory.createDrawableIcon(model.getType(),
                    new Dimension(24, 24)));
            this.iconMap.put(32, factory.createDrawableIcon(model.getType(),
                    new Dimension(32, 32)));

            changeListenerList = new EventListenerList();
            // Runs last because it needs modelingView, bottomView and attributeFilter to be set.
            initViewContainer();
        }
    }

    public boolean canClose() {
        return true;
    }

    public void reload() {
        controller.reload();
    }

    /**
     * Return the current selection model of this modeling page
     * @return The selection model
     */
    public DefaultSelectionModel getSelectionModel() {
        return selectionModel;
    }

    /**
     * Add a selection listener to this modeling page.
     * @param l A selection listener
     */
    public void addSelectionListener(SelectionListener l) {
        selectionModel.addSelectionListener(l);
    }

    /**
     * Remove a selection listener from this modeling page.
     * @param l A selection listener
     */
    public void removeSelectionListener(SelectionListener l) {
        selectionModel.removeSelectionListener(l);
    }

    public void setRenderer(ModelRenderer renderer) {
        modelingView.setRenderer(renderer);
        imageRenderer.setRenderer(renderer);
    }

    public void setWidgetFactory(WidgetFactory factory) {
        if (null != controller) {
            controller.setWidgetFactory(factory);
        }
    }

    public void setDrawableIconFactory(DrawableIconFactory factory) {
        if (null != controller) {
            controller.setDrawableIconFactory(factory);
        }
    }

    /**
     * Replaces any icon already stored for this size.
     */
    public void setIcon(int dimension, Icon icon) {
        this.iconMap.put(dimension, icon);
    }

    public void addAttributePresenter(AttributePresenter p) {
        this.bottomView.addPresenter(p);
    }

    public void removeAttributePresenter(AttributePresenter p) {
        this.bottomView.removePresenter(p);
    }

    public void addAttributeEditor(AttributeEditor e) {
        this.bottomView.addEditor(e);
    }

    public void removeAttributeEditor(AttributeEditor e) {
        this.bottomView.removeEditor(e);
    }

    public void addAttributeDataType(AttributeDataType dataType) {
        this.bottomView.addAttributeDataType(dataType);
    }

    public void removeAttributeDataType(AttributeDataType dataType) {
        this.bottomView.removeAttributeDataType(dataType);
    }

    public void addAttributeAggregator(AttributeAggregator aggregator) {
        this.bottomView.addAttributeAggregator(aggregator);
    }

    public void removeAttributeAggregator(AttributeAggregator aggregator) {
        this.bottomView.removeAttributeAggregator(aggregator);
    }

    public void setModelExtensions(Collection<ModelExtension> ext) {
        model.setModelExtensions(ext);

    }

    public void setEdgeRouters(List<EdgeRouter> routers) {
        controller.setEdgeRouters(routers);
    }

    public void setDrawableFactories(List<DrawableFactory> factories) {
        controller.setDrawableFactories(factories);
    }

    public void setModelingLookAndFeels(List<ModelingLookAndFeel> lafs) {
        controller.setModelingLookAndFeels(lafs);
    }

    public void setModelListeners(List<ModelListener> listeners) {
        controller.setModelListeners(listeners);
    }

    public void setActionProviders(List<ModelingActionProvider> actionProviders) {
        controller.setActionProviders(actionProviders);
    }

    public void setModelingRules(List<ModelingRules> rules) {
        controller.setModelingRules(rules);
    }

    public void setModelDecorators(List<ModelDecorator> newDecorators) {
        modelingView.setModelDecorators(newDecorators);
    }

    /**
     * Get the model used for this modeling area
     * @return The model that is used in this modeling area
     */
    public ModelingModel getModelingModel() {
        return model;
    }

    public MTCompleteModel getContent() {
        return model.getModelData();
    }

    /**
     * The snap is removed while getContent can still reach the model data, before the model is
     * disposed. The menu item is then unregistered with the same id and listener used in the
     * constructor.
     */
    public void dispose() {
        shell.getSnapManager().removeSnap(getContent());

        modelingView.dispose();
        bottomView.dispose();
        controller.dispose();
        model.dispose();
        store.removeLanguageListener(this.model);
        shell.getShellActions().removeSharedMenuItem(
                "view-model-matrix",
                toggleMaximizeViewArea);
    }

    /**
     * Set or remove a remote change handler on the modeling view.
     * @param handler The remote change handler to add to this page
     * @return always true
     */
    public boolean setRemoteChangeHandler(MTRemoteChangeHandler handler) {
        modelingView.setRemoteChangeHandler(handler);
        return true;
    }

    public JComponent getComponent() {
        return this.viewContainer;
    }

    public Icon getIcon(int dimension) {
        return this.iconMap.get(dimension);
    }

    public String getTitle() {
        return model.getModelData().getTitle();
    }

    /**
     * Always reports saved, and the save callable only returns true, so closing a page never
     * prompts for a save.
     */
    public boolean isSaved() {
        return true;
    }

    public Callable getSaveCallable() {
        return new Callable() {
            public Object call() throws Exception {
                return true;
            }
        };
    }

    /**
     * Two pages are equal when their model data headers are the same object or are equal,
     * regardless of their views and controllers.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ModelingPage other = (ModelingPage) obj;
        MTModelHeader thisHeader = this.model.getModelData();
        MTModelHeader otherHeader = other.model.getModelData();
        if (thisHeader != otherHeader && (thisHeader == null ||
                !thisHeader.equals(otherHeader))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same header as equals, so equal pages hash alike. With a null header the result
        // is 13 * 7 = 91.
        int hash = 7;
        hash = 13 * hash + (this.model.getModelData() != null ? this.model.
                getModelData().hashCode() : 0);
        return hash;
    }

    public void addChangeListener(ChangeListener cl) {
        changeListenerList.add(ChangeListener.class, cl);
    }

    public void removeChangeListener(ChangeListener cl) {
        changeListenerList.remove(ChangeListener.class, cl);
    }

    public void setLanguage(MTLanguage language) {
        this.imageRenderer.setLanguage(language);
    }

    /**
     * Notifies this page's ChangeListeners about every model event, for example so that a holder
     * of the page can refresh its title.
     */
    private final ModelingModelListener titleChangeListener
            = new ModelingModelAdapter() {
                @Override
                public void modelChanged(ModelingModelEvent evt) {
                    // A removed model also closes this page in the shell; the change listeners
                    // below are notified in either case.
                    if (evt.getID() == ModelingModelEvent.MODEL_REMOVED
                            && model != null && model.getModelData() != null) {
                        shell.close(model.getModelData());
                    } 

                    // The array holds pairs of listener class and listener. With two listeners it
                    // has length 4, so the loop visits index 2 and then index 0, each time calling
                    // the listener that follows the class.
                    Object[] listeners = changeListenerList.
                            getListenerList();
                    // Process the listeners last to first, notifying
                    // those that are interested in this event
                    for (int i = listeners.length - 2; i >= 0; i -= 2) {
                        if (listeners[i] == ChangeListener.class) {
                            // A new event, with this page as its source, is built for each
                            // matching listener.
                            ChangeEvent event = new ChangeEvent(ModelingPage.this);

                            ((ChangeListener) listeners[i + 1]).stateChanged(
                                    event);
                        }
                    }
                }
            };

    /**
     * Gives the shared toggle action a place in the controller's modeling actions, as the single
     * entry of a group with an empty name and the split-window icon.
     */
    private ModelingActionGroup createToggleMaximizeViewAreaAction(
            Action maximizeAction) {
        ModelingActionGroup result = new ModelingActionGroup("",
                new HiDpiIcon(URLS.createURL("icon:t24/window_split_ver.png")),
                true);
        result.addModelingAction(new ModelingAction(maximizeAction));
        return result;
    }

    /**
     * The container always starts with modelingView alone in the center, that is, with the table
     * hidden. The split pane is built now but stays unattached until the first toggle.
     */
    private void initViewContainer() {
        this.viewContainer = new JPanel();
        this.viewContainer.setBorder(null);


        this.viewContainer.setLayout(new BorderLayout());
        this.viewContainer.add(modelingView, BorderLayout.CENTER);
        this.viewContainer.setBackground(Color.RED);

        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false);
        splitPane.setBottomComponent(bottomView);
        // A resize weight of 1 gives all extra height to the top component, so the attribute table
        // keeps its size when the page grows.
        splitPane.setResizeWeight(1);
        splitPane.setDividerSize(5);
        splitPane.setBorder(null);

        bottomView.setFilter(attributeFilter);
        // When the last chosen layout shows the table, the toggle is queued on the event thread
        // and runs after construction has finished.
        if (!maximizeViewPane) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    toggleMaximizeViewPane();
                }
            });
        }
    }

    /**
     * Decides the direction from which component is currently the container's first child. The
     * same call therefore both shows and hides the table.
     */
    private void toggleMaximizeViewPane() {
        Component c = viewContainer.getComponent(0);
        if (c == splitPane) {
            monitorAttributeTableUsage(false);
            viewContainer.remove(splitPane);
            // The placeholder fills the split pane's top slot, so the split pane no longer holds
            // modelingView when the view goes back into the container.
            splitPane.setTopComponent(new JLabel("tmp"));
            viewContainer.add(modelingView, BorderLayout.CENTER);
        } else {
            monitorAttributeTableUsage(true);
            viewContainer.remove(modelingView);
            splitPane.setTopComponent(modelingView);
            viewContainer.add(splitPane, BorderLayout.CENTER);
            // validate runs first because a proportional divider location uses the split pane's
            // current size; at 500 pixels tall, 0.8 puts the divider near 400.
            viewContainer.validate();
            splitPane.setDividerLocation(0.8);
        }
        viewContainer.revalidate();
    }

    /**
     * Called with true just before the attribute table is shown and with false just before it is
     * hidden.
     */
    private void monitorAttributeTableUsage(boolean starting) {
        
    }

}
