/*
 * Acts as an OSGi bundle activator and as the application's WidgetFactory. start() binds four
 * service setters; once both the shell and the store are present the factory registers itself as a
 * WidgetFactory service, and if one of them becomes null after registration it unregisters. The
 * first icon factory creates the built-in edge type and symbol variant choosers, and extension
 * lists are copied and pushed to those choosers on the Swing thread. Two registries map a class to
 * a single or multi chooser, and createChooserDialog looks a chooser up and wraps it in a
 * JChooserDialog.
 */
package se.pelrabex.mt.shell.widgets;

import galvovan.language.Babel;
import galvovan.revision.gui.RevisionOperationDialog;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.ChooserDialogCallback;
import se.pelrabex.extensions.ui.widgets.ChooserFilter;
import se.pelrabex.extensions.ui.widgets.ChooserWidget;
import se.pelrabex.extensions.ui.widgets.MenuBuilderWidget;
import se.pelrabex.extensions.ui.widgets.MultiChooserWidget;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.gui.NewModelDialog;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;
import se.pelrabex.mt.ui.renderers.UITreeCellRenderer;

public class WidgetFactoryImpl implements WidgetFactory, BundleActivator {

    /**
     * Fetched once when the class loads; DefaultEdgeTypeFilter also reads it for its filtered-name
     * label.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    
    private Shell shell;
    private MTStore store;
    private DrawableIconFactory iconFactory;
    private ServiceRegistration serviceRegistration;
    private BundleContext context;
    /**
     * Wrapped as synchronized so that single get, put and remove calls are atomic; compound steps
     * such as remove-then-put are not atomic.
     */
    private final Map<Class, ChooserWidget> choosers = 
            Collections.synchronizedMap(new HashMap<Class, ChooserWidget>());
    private final Map<Class, MultiChooserWidget> multiChoosers = 
            Collections.synchronizedMap(new HashMap<Class, MultiChooserWidget>());
    /**
     * Replaced in full by setModelExtensions; readers copy it while holding its lock before
     * handing it to Swing code.
     */
    private final List<ModelExtension> extensions = Collections.synchronizedList(new ArrayList<ModelExtension>());
    /**
     * Created together on the first icon factory and updated only through invokeLater.
     */
    private EdgeTypeChooserPanel edgeChooser;
    private SymbolVariantChooserPanel variantChooser;
    
    @Override
    public void start(BundleContext context) throws Exception {
        // Stored before any binding so that tryRegisterService can use it whenever a setter runs.
        this.context = context;
        OsgiServiceBinder binder = new OsgiServiceBinder(context);
        binder.bind(this, "setShell", ServiceFilter.forInterface(Shell.class.getName()));
        binder.bind(this, "setStore", ServiceFilter.forInterface(MTStore.class.getName()));
        binder.bind(this, "setModelExtensions", ServiceFilter.forInterface(ModelExtension.class.getName()));
        binder.bind(this, "setDrawableIconFactory", ServiceFilter.forInterface(DrawableIconFactory.class.getName()));
    }
    
    @Override
    public void stop(BundleContext context) throws Exception {
    }
    
    /**
     * Clears the list first, so a null array leaves it empty and returns without updating the
     * choosers. The copy is taken inside the lock, and the chooser panels, which are Swing
     * components, are updated later on the event thread.
     */
    public void setModelExtensions(ModelExtension[] extensions) {
        final List<ModelExtension> copy;
        synchronized (this.extensions) {
            this.extensions.clear();
            if (extensions == null) {
                return;
            }
            this.extensions.addAll(Arrays.asList(extensions));
            copy = new ArrayList<>(this.extensions);
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (edgeChooser != null) {
                    edgeChooser.setExtensions(copy);
                }
                if (variantChooser != null) {
                    variantChooser.setExtensions(copy);
                }
            }
        });
    }
	
    /**
     * Only the first call creates the choosers; later calls replace the field while the panels
     * keep the factory they were built with.
     */
    public void setDrawableIconFactory(DrawableIconFactory drawableIconFactory) {
        this.iconFactory = drawableIconFactory;
        if (edgeChooser == null) {
            edgeChooser = new EdgeTypeChooserPanel(iconFactory);
            variantChooser = new SymbolVariantChooserPanel(iconFactory);
            addChooserWidget(edgeChooser, EdgeType.class);
            addChooserWidget(variantChooser, SymbolVariant.class);
            if (extensions != null) {
                final List<ModelExtension> copy;
                synchronized (extensions) {
                    // The copy is taken under the list's lock, so the Swing runnable never reads
                    // the shared list while a setter is changing it.
                    copy = new ArrayList<>(extensions);
                }
                SwingUtilities.invokeLater(new Runnable() {
		
                    @Override
                    public void run() {
                        edgeChooser.setExtensions(copy);
                        variantChooser.setExtensions(copy);
                    }
                });
            }                            
        }
    }
    
    /**
     * Each setter re-evaluates registration, so the order in which the shell and store arrive does
     * not matter.
     */
    public void setStore(MTStore store) {
		this.store = store;
		tryRegisterService();
    }
		
	public void setShell(Shell shell) {
		this.shell = shell;
		tryRegisterService();
	}
    
    @Override
    public JDialog createRevisionOperationWidget(Window window, boolean modal,
            MTRevisionOperation operation) {
        if (window instanceof Frame) {
            return new RevisionOperationDialog((Frame)window, modal, operation);
        } else if (window instanceof JDialog) {
            return new RevisionOperationDialog((JDialog)window, modal, operation);
        } else {
            return new RevisionOperationDialog((Frame)null, modal, operation);
        }
    }
	
    @Override
    public JDialog createNewModelWidget(ModelType modelType) {
        // Passes a no-op consumer, so nothing is notified when the model is created.
        return createNewModelWidget(modelType, (m) -> {});
    }
    
    @Override
    public JDialog createNewModelWidget(ModelType modelType, Consumer<MTCompleteModel> onCreate) {
        // Returns null unless the shell is in the MODELING state, so callers must handle null.
        if (shell.getState() == Shell.ShellState.MODELING) {
            return new NewModelDialog(shell.getShellFrame(), store, modelType, onCreate);
        }
        return null;
    }             
    
    @Override
    public JDialog createNewModelWidget(String modelTypeID, Consumer<MTCompleteModel> onCreate) {
        // Looks for a model type with the given ID across all extensions; with no match, null is
        // passed on.
        ModelType modelType = extensions.stream()
                .flatMap(ext -> ext.getModelTypes().stream())
                .filter(type -> type.getID().equals(modelTypeID))
                .findAny()
                .orElse(null);
        return createNewModelWidget(modelType, onCreate);
    }
    
    @Override
    public TreeCellRenderer createTreeRendererWidget() {
        return new UITreeCellRenderer();
    }
    
    @Override
    public ListCellRenderer createListRendererWidget() {
        return new UIListCellRenderer();
    }
    
    @Override
    public TableCellRenderer createTableRendererWidget() {
        return new UITableCellRenderer();
    }
    
    @Override
    public Icon createModelTypeIcon(ModelType modelType, Dimension size) {
        // Returns null until an icon factory has been bound.
        if (iconFactory != null) {
            return iconFactory.createDrawableIcon(modelType, size);
        }
        return null;
    }
    
    @Override
    public JDialog createRenameModelWidget(MTModelHeader model) {
    	return new RenameWidget(model, Babel.getInstance().getLanguageBundle(), shell.getShellFrame());
    }

    @Override
    public MenuBuilderWidget getMenuBuilderWidget() {
        return new MenuBuilderWidget() {

            @Override
            public JPopupMenu createPopupMenu(String label, JMenuItem... menuItems) {
                JPopupMenu menu = new JPopupMenu();
                for (JMenuItem it : menuItems) {
                    menu.add(it);
                } 
                return menu;
            }
            
            @Override
			public JPopupMenu createPopupMenu(String label, List<ModelingAction> modelingActions) {
				ContextMenu menu = new ContextMenu();
				menu.add(modelingActions, null);
				return menu;
			}
        };
    }

    @Override
    public Collection<Class> getChoosableTypes() {
        // The union of both registries; a class registered in both appears once.
        HashSet<Class> choosableTypes = new HashSet<>();
        choosableTypes.addAll(choosers.keySet());
        choosableTypes.addAll(multiChoosers.keySet());
        return choosableTypes;
    }

    @Override
    public Collection<Class> getMultiChoosableTypes() {
		// A class that is only in the choosers map is not included here.
		HashSet<Class> choosableTypes = new HashSet<>();
        choosableTypes.addAll(multiChoosers.keySet());
		
		// MTDocumentHeader is also multi-choosable
		choosableTypes.add(MTDocumentHeader.class);
        
        return choosableTypes; 
    }

    @Override
    public <T> void removeChooserWidget(ChooserWidget<T> chooser, Class<T> forClass) {
        ChooserWidget<T> toRemove = (ChooserWidget<T>) choosers.remove(forClass);
        if (toRemove != chooser) {
            choosers.put(forClass, chooser);
        }
    }

    @Override
    public <T> void addChooserWidget(ChooserWidget<T> chooser, Class<T> forClass) {
        choosers.put(forClass, chooser);
    }

    @Override
    public <T> ChooserWidget<T> getChooserWidget(Class<T> forClass) {
        // Falls back to the multi chooser when no single chooser is registered, and returns null
        // when neither is.
        if (choosers.get(forClass) == null) {
            return (ChooserWidget<T>) multiChoosers.get(forClass);
        }
        return choosers.get(forClass);
    }
    
    @Override
    public <T> MultiChooserWidget<T> getMultiChooserWidget(Class<T> forClass) {
        return (MultiChooserWidget<T>) multiChoosers.get(forClass);
    }
    
    @Override
    public <T> void removeMultiChooserWidget(MultiChooserWidget<T> chooser, Class<T> forClass) {
        ChooserWidget<T> toRemove = (ChooserWidget<T>) multiChoosers.remove(forClass);
        if (toRemove != chooser) {
            multiChoosers.put(forClass, chooser);
        }
    }    
    
    @Override
    public <T> void addMultiChooserWidget(MultiChooserWidget<T> chooser, Class<T> forClass) {
        multiChoosers.put(forClass, chooser);
    }

    @Override
    public <T> JDialog createChooserDialog(Class<T> choosableType, 
            boolean multiChooser,
            ChooserFilter<T> filter,
            ChooserDialogCallback<T> callback,
            Window parentFrame,
            boolean modal,
            boolean hasRefresh) {
        return createChooserDialog(choosableType, null, multiChooser, filter, callback, parentFrame, modal, hasRefresh);
    }

    @Override
    public <T> JDialog createChooserDialog(Class<T> choosableType, 
            T preselected, 
            boolean multiChooser,
            ChooserFilter<T> filter,
            ChooserDialogCallback<T> callback,
            Window parentFrame,
            boolean modal,
            boolean hasRefresh) {
        // When multiChooser is true the multi chooser replaces the single one, and it is null if
        // none is registered for the type.
        ChooserWidget<T> chooser = getChooserWidget(choosableType);
        if (multiChooser) {
            chooser = (ChooserWidget<T>) getMultiChooserWidget(choosableType);
        }
        JChooserDialog<T> dialog;
        if (parentFrame instanceof Frame) {
            dialog = new JChooserDialog<>((Frame)parentFrame, modal, chooser, callback, hasRefresh);
        } else if (parentFrame instanceof Dialog) {
            dialog = new JChooserDialog<>((Dialog)parentFrame, modal, chooser, callback, hasRefresh);
        } else {
            // Without a Frame or Dialog parent the dialog is owned by the shell frame, centred on
            // the screen and raised to the front.
            dialog = new JChooserDialog<>(shell.getShellFrame(), modal, chooser, callback, hasRefresh);
            dialog.setLocationRelativeTo(null);
            dialog.toFront();
        }
        dialog.setChooserFilter(filter);
        if (preselected != null) {
            // setPreselectedValue only acts when the chooser has no selection yet.
            chooser.setPreselectedValue(preselected);
        }
        return dialog;
    }

    private void tryRegisterService() {
        // Registers once both the shell and the store are set and re-adds the built-in choosers.
        // If either is missing while a registration exists, it unregisters, drops the icon factory
        // and empties the single-chooser map; multi choosers are kept.
        if (shell != null && store != null) {
            this.serviceRegistration = context.registerService(WidgetFactory.class.getName(), this, null);
            if (edgeChooser != null) {
                addChooserWidget(edgeChooser, EdgeType.class);
                addChooserWidget(variantChooser, SymbolVariant.class);
            }
        } else if (serviceRegistration != null) {
            serviceRegistration.unregister();
            serviceRegistration = null;
            iconFactory = null;
            choosers.clear();
        }
    }
    
    @Override
    public ChooserFilter<EdgeType> createDefaultEdgeTypeFilter(List<EdgeType> edgeTypes, ModelType owner, SymbolType source, SymbolType target) {
        return new DefaultEdgeTypeFilter(edgeTypes, owner, source, target);
    }
    
    /**
     * Accepts an edge type only if it is in the given list and passes every applicable
     * ModelingRules service. It must also be one of the owner model type's recommendations for the
     * source and target, unless filtering is off and the recommendations are not forced.
     */
    private static class DefaultEdgeTypeFilter implements ChooserFilter<EdgeType> {

        private List<EdgeType> allTypes;
        private List<ModelingRules> modelingRules;
        private ModelType modelType;
        private SymbolType from;
        private SymbolType to;
        /**
         * Holds the inverse of the filtering state: true means filtering is off.
         */
        private boolean on;
        private List<? extends EdgeType> recommendations;
        private boolean isRecommendationsForced;

        public DefaultEdgeTypeFilter(List<EdgeType> edgeTypes, ModelType owner, SymbolType source, SymbolType target) {
            // The rule services are fetched once, so rules registered later are not consulted by
            // this filter.
            modelingRules = ExtensionFramework.getServices(ModelingRules.class);
            this.allTypes = edgeTypes;
            this.from = source;
            this.to = target;
            // owner must be non-null; its defining extension supplies the recommendations and the
            // forced flag for this source-target pair.
            this.recommendations = owner.definedBy()
                    .getEdgeRecommendations(source, target);
            this.isRecommendationsForced = owner.definedBy()
                    .isEdgeRecommendationsForced(source, target);
            // Starts with filtering off; an empty recommendation list switches it on just below.
            this.on = true;
            this.modelType = owner;
            if (recommendations.isEmpty()) {
                setFilteringOn(true);
            }
        }
        
        @Override
        public boolean accept(EdgeType element) {
            if (!allTypes.contains(element)) {
                return false;
            }
            // Each rule that applies to the model type must accept the relation; rules that do not
            // apply are skipped.
            for (ModelingRules ext : modelingRules) {
                if (ext.applyTo(modelType)) {
                    if (!ext.acceptRelation(this.modelType, element).isOk()) {
                        return false;
                    }
                }
            }
            // For example, with filtering off and no forced recommendations, any listed type that
            // passes the rules is accepted; forced recommendations apply even with filtering off.
            if (!on && !isRecommendationsForced) {
                return true;
            }
            return recommendations.contains(element);
        } 
        
        @Override
        public void setFilteringOn(boolean filteringOn) {
            // Invert boolean since 'on' is wrong way around
            this.on = !filteringOn; 
        }
        
        @Override
        public boolean isFilteringOn() {
            // Invert boolean since 'on' is wrong way around
            return !this.on;
        }
        
        @Override
        public boolean isRuleFilter() {
            // Only forced recommendations make this a rule filter.
            return isRecommendationsForced;
        }
        
        @Override
        public String getFilteredName() {
            return langBundle.getString("chooserfilter.relationtypes.filtered.name");
        }
    }
}
