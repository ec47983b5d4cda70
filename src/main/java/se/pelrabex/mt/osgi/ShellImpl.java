/*
 * Acts as the Swing application shell: it publishes itself and its binder as services, keeps the
 * latest collaborators supplied by extensions (edge routers, renderers, rules, attribute
 * presenters and the like), pushes every new set to each open ModelingPage, and applies the stored
 * sets to pages it creates later. Opening a model runs a LoadWorker that loads it off the event
 * dispatch thread, renumbers out-of-range z-orders, and then builds and opens a ModelingPage on
 * the EDT. Busy mode routes counted SuspendEvents through an EventQueue pushed in the constructor,
 * which drops user input while the count is non-zero and shows a glass-pane ticker for at least
 * 800 ms. The shell state comes only from the frame's type: a MainFrame means modeling. Most
 * public methods must run on the EDT, which assertEDT checks.
 */
package se.pelrabex.mt.osgi;

import galvovan.Application;
import galvovan.gui.MainFrame;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.osgi.service.cm.ConfigurationAdmin;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.attribute.AttributeAggregator;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.renderer.DrawableRenderer;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.type.rule.ModelingLookAndFeel;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderAdapter;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellNotification;
import se.pelrabex.extensions.ui.ShellNotificationHTML;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.extensions.ui.modeling.ModelListener;
import se.pelrabex.extensions.ui.modeling.Selection;
import se.pelrabex.extensions.ui.modeling.SelectionListener;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.gui.shellnotification.ShellNotificationStatusIcon;
import se.pelrabex.mt.gui.shellnotification.ShellNotificationStore;
import se.pelrabex.mt.shell.EditorPicker;
import se.pelrabex.mt.shell.EditorPickerModel;
import se.pelrabex.mt.shell.ShellActions;
import se.pelrabex.mt.shell.binder.BinderImpl;
import se.pelrabex.mt.shell.modeling.impl.AttributeEventHandler;
import se.pelrabex.mt.shell.modeling.impl.AttributeFilter;
import se.pelrabex.mt.shell.modeling.impl.ModelingPage;
import se.pelrabex.mt.shell.modeling.impl.snap.SnapManager;
import se.pelrabex.mt.shell.renderutil.MissingRendererDrawableRenderer;
import se.pelrabex.mt.shell.renderutil.MissingRendererModelRenderer;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.ui.UIWorkingGlassPane;

/**
 * Collaborator fields are written by the setters below and read by LoadWorker.done, so a page
 * opened after a setter call gets the same values that open pages were given.
 */
public class ShellImpl implements Shell
{
	// UI

	private JFrame shellFrame;
	/**
	 * Grid and margin are only stored and handed back here, through EDT-checked accessors.
	 */
	private Grid grid;
	private Margin margin;
	private final ShellActions shellActions;
	private final ResourceBundle langBundle;
	/**
	 * Volatile because assertEDT reads it from whatever thread called it, which may not be the
	 * EDT.
	 */
	private volatile boolean isBeta; //beta builds throw on off-EDT calls instead of logging

	//gui - null-safe

	private final MissingRendererModelRenderer noModelRenderer;
	/**
	 * findModelRenderer, findDrawableRenderer and setRendererService fall back to these two
	 * renderers whenever rendererService is null, so a page never receives a null renderer.
	 */
	private final MissingRendererDrawableRenderer noDrawableRenderer;

	private final BinderImpl binder;

	private RendererService rendererService;
	/**
	 * Replaced by setModelExtensions with a fixed-size list view of the given array, and passed to
	 * the constructor of every new ModelingPage.
	 */
	private List<ModelExtension> extensions=new ArrayList<>();


	/**
	 * Each of these lists keeps the reference from the last setter call. Only setDrawableFactories
	 * stores a copy.
	 */
	private List<EdgeRouter> edgeRouters = new ArrayList<>();
	private List<DrawableFactory> drawableFactories = new ArrayList<>();
	private List<ModelingLookAndFeel> lafs = new ArrayList<>();
	/**
	 * Final and shared with pages through getSnapManager; setModelingLookAndFeels keeps its
	 * look-and-feel list in step.
	 */
	private final SnapManager snapManager = new SnapManager();
	private List<ModelListener> modelListeners = new ArrayList<>();
	private List<ModelingActionProvider> actionProviders = new ArrayList<>();
	private List<ModelingRules> modelingRules = new ArrayList<>();
	private List<ModelDecorator> modelDecorators = new ArrayList<>();
	/**
	 * Maps each public listener to the internal wrapper added to pages. Identity keys keep two
	 * listeners that are equal() as separate entries. LoadWorker adds every wrapper in values() to
	 * each new page, and the binder listener calls every key directly.
	 */
	private final IdentityHashMap<SelectionListener, se.pelrabex.mt.shell.modeling.selection.SelectionListener> selectionMap;
	private WidgetFactory widgets;
	private DrawableIconFactory iconFactory;

	/**
	 * A daemon timer does not keep the JVM alive. Its tasks run on the timer thread, and
	 * hideSuspendTicker moves their work onto the EDT.
	 */
	private final Timer busyModeTimer = new Timer(true); //daemon

	/**
	 * Opened at the end of the constructor and kept only in this field.
	 */
	private final ShellInjector renderTracker;

	/**
	 * Collects every editor started through edit. It is emptied when the editor factories are
	 * replaced.
	 */
	private final Set<Editor> startedEditors = new HashSet<>();

	/**
	 * The four attribute sets hold the latest arrays given to their setters. The setters diff
	 * against them so that open pages only receive changes.
	 */
	private Set<AttributePresenter> presenters;
	private Set<AttributeEditor> attributeEditors;
	private Set<AttributeDataType> attributeDataTypes;
	private Set<AttributeAggregator> attributeAggregators;

	//attribute filter per type.
	private final Map<ModelType, AttributeFilter> attributeFilters;
	/**
	 * Recreated in setShellFrame when the shell leaves the modeling state, and disposed when the
	 * shell leaves it; it is passed to every new AttributeFilter and ModelingPage.
	 */
	private AttributeEventHandler attributeEventHandler;

	private final EditorPickerModel editors = new EditorPickerModel(new ArrayList<>());
	/**
	 * The same set instances go to every AttributeEventHandler built here, so setModelExtensions
	 * clears and refills them in place instead of replacing them.
	 */
	private final Set<ModelType> modelTypes;
	private final Set<SymbolType> symbolTypes;
	/**
	 * Fires the "state" property from setShellFrame, and only when the derived ShellState changes.
	 */
	private final PropertyChangeSupport pcs;

	private MTStore store;
	private MessageService messageService;

	/**
	 * Rebuilt on every setMessageService call from the store that is current at that moment.
	 */
	private RepositoryLockListener lockListener;

	private final InputMaskEventQueue inputMask = new InputMaskEventQueue();

	/**
	 * Field initializers run in text order, so this store exists before notificationStatusIcon on
	 * the next field wraps it.
	 */
	private final ShellNotificationStore notificationStore = new ShellNotificationStore(this);

	/**
	 * Shown on the main frame's status bar by initModeling.
	 */
	private final ShellNotificationStatusIcon notificationStatusIcon = new ShellNotificationStatusIcon(notificationStore);

	/**
	 * Field initializers have already run when this body starts. The steps below register services
	 * and install listeners before the injector is opened.
	 */
	public ShellImpl(boolean isBeta, ResourceBundle langBundle) throws IllegalStateException 
	{
		this.langBundle = langBundle;
		this.isBeta     = isBeta;
		this.pcs        = new PropertyChangeSupport(this);

		// From here on, every AWT event passes through InputMaskEventQueue.dispatchEvent, which is
		// where busy mode filters input.
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(inputMask);

		//null-safe renderers
		noModelRenderer = new MissingRendererModelRenderer(langBundle);
		noDrawableRenderer = new MissingRendererDrawableRenderer();

		selectionMap    = new IdentityHashMap<>();
		// The final shellActions field is assigned inside the argument expression so that the
		// binder and the shell share one ShellActions instance.
		binder          = new BinderImpl(ExtensionFramework.getStore(),shellActions = new ShellActions());
		symbolTypes     = new HashSet<>();
		modelTypes      = new HashSet<>();
		presenters      = new HashSet<>();
		attributeEditors = new HashSet<>();
		attributeDataTypes = new HashSet<>();
		attributeAggregators = new HashSet<>();
		// Receives the live type sets, which are still empty here until setModelExtensions fills
		// them.
		attributeEventHandler = new AttributeEventHandler(this, ExtensionFramework.getStore(), modelTypes, symbolTypes);
		attributeFilters = new HashMap<>();

		registerServices();

		binder.addBinderListener(new BinderAdapter() 
		{
			@Override
			public void pageSelected(final BinderEvent evt) 
			{
				// When the event id is 2 and the page is a ModelingPage, each public selection
				// listener gets that page's current selection. For any other id or page type, each
				// listener gets null.
				if (evt.getID() == 2 && evt.getPage() instanceof ModelingPage)
				{
					for(final SelectionListener l:selectionMap.keySet())
						l.selectionChanged(
								((ModelingPage)evt.getPage()).getSelectionModel().getCurrentSelection());
				}
				else 
				{
					for(final SelectionListener l:selectionMap.keySet())
						l.selectionChanged(null);
				}
			}
		});

		new ModelExtensionTracker(ExtensionFramework.getContext(),langBundle);

		renderTracker = new ShellInjector(ExtensionFramework.getContext(),this);
		// Opened last, so any callback it makes into this shell finds every field already
		// assigned.
		renderTracker.open();
	}

	public void addPropertyChangeListener(PropertyChangeListener l) 
	{
		pcs.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(final PropertyChangeListener l)
	{
		pcs.removePropertyChangeListener(l);
	}

	/**
	 * Unlike most methods here, this one does not call assertEDT, yet it touches the main frame's
	 * status bar.
	 */
	public void initModeling         (final ModelingFrame frame)
	{
		frame.setBinder(binder);

		Application.getMainFrame().getStatusBar().showIcon(notificationStatusIcon);

		Logger.getLogger(getClass().getName()).log(Level.INFO, "Shell initialized for modeling...");
	}


	public void setupMenuBar(final JFrame frame, boolean switchWorkspace, boolean singleWorkspace)
	{
		assertEDT();

		// Hands the binder and both workspace flags to ShellActions, which is fetched through the
		// EDT-checked getter.
		getShellActions().init(this, binder, switchWorkspace, singleWorkspace);
		
	}

	// shell functionality

	@Override
	public JFrame getShellFrame() throws IllegalStateException 
	{
		assertEDT();

		return shellFrame;
	}

	public void setShellFrame(final JFrame frame) throws IllegalStateException 
	{
		// Order matters here: the state check and oldState both read the previous frame, and
		// newState reads the new one.
		assertEDT();

		// Static flag on ModelingPage, set on every frame change whatever the new frame is.
		ModelingPage.maximizeViewPane = true;   

		// Leaving a MainFrame disposes the attribute handler and drops the cached filters. Any
		// other previous frame gets a fresh handler built on the shared type sets.
		if (getState().equals(ShellState.MODELING)) 
		{
			attributeEventHandler.dispose();
			attributeFilters.clear();
		}
		else 
		{
			attributeEventHandler = new AttributeEventHandler(this, ExtensionFramework.getStore(), modelTypes, symbolTypes);
		}

		final ShellState oldState = getState ();

		shellFrame = frame;

		final ShellState newState = getState ();

		// For example, replacing a non-MainFrame frame with a MainFrame fires "state" from
		// REPOSITORY_BROWSING to MODELING. Swapping one MainFrame for another fires nothing.
		if (oldState != newState) 
			pcs.firePropertyChange("state", oldState, newState);

	}

	@Override
	public void showIcon(final StatusIcon icon)
	{
		// Can be called from any thread. The work is queued onto the EDT and silently skipped when
		// the main frame is null or hidden.
		this.edt(() ->
		{
			MainFrame frame = Application.getMainFrame();

			if (frame != null && frame.isVisible())
				frame.getStatusBar().showIcon(icon);
		});

	}

	@Override
	public void removeIcon(final StatusIcon icon)
	{
		// Same threading and visibility rules as showIcon.
		this.edt(() ->
		{
			MainFrame frame = Application.getMainFrame();

			if (frame != null && frame.isVisible())
				frame.getStatusBar().removeIcon(icon);
		});
	}

	@Override
	public void showProgress(final StatusProgress progress)
	{
		// Same threading and visibility rules as showIcon.
		this.edt(() ->
		{
			MainFrame frame = Application.getMainFrame();

			if (frame != null && frame.isVisible())   
				frame.getStatusBar().showProgress(progress);

		});
	}

	@Override
	public void showProgress(final Future f, final String text)
	{
		// Shows a status-bar progress entry for a future with a label, under the same threading
		// and visibility rules as showIcon.
		this.edt(() ->
		{
			MainFrame frame = Application.getMainFrame();
			if (frame != null && frame.isVisible())
				frame.getStatusBar().showProgress(f, text);
		});
	}



	@Override
	public void addNotification(ShellNotification n)
	{
		// Routes work to the EDT the same way as edt(), running at once when already on it, so the
		// notification store is only touched there.
		Runnable r = () -> notificationStore.incomingMessage(n);

		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);

	}

	@Override
	public void runWithCheckForUnsavedChanges(String proceedText, Runnable r)
	{
		// The check runs on the EDT because it walks the binder's pages.
		Runnable onSwing = () ->
		{
			List<Page> unsaved = binder.findAllPages().stream()
					.filter(page -> !page.isSaved())
					.collect(Collectors.toList());

			if (!unsaved.isEmpty())
			{
				// Titles are joined with <br>, and an empty title becomes the localized
				// "Untitled". For example, unsaved pages titled "A" and "" give "A<br>Untitled".
				ShellNotificationHTML snh = ShellNotificationHTML.create().paragraph(unsaved.stream()
						.map(page -> page.getTitle().isEmpty() ? langBundle.getString("Untitled") : page.getTitle())
						.collect(Collectors.joining("<br>")));

				// With a null proceedText no link is added, so r never runs while unsaved pages
				// exist. With a link, r runs only when the user follows it.
				if (proceedText != null)
					snh = snh.link(proceedText, 0, id -> r.run());

				this.addNotification(ShellNotification.newShellNotification(
						ShellNotification.Category.WARN,
						langBundle.getString("the_following_tabs_are_not_saved"), snh, false, 16000L));
			}
			else
			{
				// Runs r synchronously on the EDT when every page is saved, including when there
				// are no pages at all.
				r.run();
			}
		};

		if (SwingUtilities.isEventDispatchThread())
			onSwing.run();
		else
			SwingUtilities.invokeLater(onSwing);
	}


	@Override
	public void setBusy(boolean isBusy)
	{
		// The event is dispatched directly rather than posted, so the suspend counter changes
		// before this lambda returns. Each true must be paired with a false, because calls nest.
		edt(() -> {
			inputMask.dispatchEvent(new SuspendEvent(this, isBusy));
			if (isBusy)
			{
				// The ticker is shown on every suspend, including nested ones. Hiding is left to
				// the timer when the count drops back to zero.
				showSuspendTicker();
			}

		});

	}

	public boolean isBusy()
	{
		// Reads the counter without an EDT check.
		return inputMask.isSuspended();
	}

	@Override
	public ShellState getState()
	{
		// A null or non-MainFrame frame both count as REPOSITORY_BROWSING.
		assertEDT();

		if (shellFrame instanceof MainFrame)
			return ShellState.MODELING;

		return ShellState.REPOSITORY_BROWSING;   
	}

	@Override
	public void switchWorkspace(MTWorkspace workspace) 
	{
		// Only allowed in the modeling state; anywhere else it throws IllegalStateException naming
		// the current state.
		if (getState() != ShellState.MODELING) throw new IllegalStateException("Cannot switch workspace in state: "+getState().name());

		Application.closeWorkspace(true, false, workspace);   
	}

	public Grid getGrid() 
	{
		assertEDT();

		return grid;
	}

	public void setGrid(final Grid grid)
	{
		assertEDT();

		this.grid = grid;
	}

	public Margin getMargin() 
	{
		assertEDT();

		return margin;
	}   

	public void setMargin(final Margin margin) 
	{
		assertEDT();

		this.margin = margin;
	}

	public ShellActions getShellActions() throws IllegalStateException 
	{
		assertEDT();

		return shellActions;
	}

	// Modeling UI

	public void setEdgeRouters(final List<EdgeRouter> routers)
	{
		assertEDT();

		// Same pattern as the setters below: keep the value for pages created later, then push it
		// to each open ModelingPage. Other page types are skipped.
		edgeRouters = routers;   

		for (Page page : binder.findAllPages()) 
		{
			if (page instanceof ModelingPage)
				((ModelingPage) page).setEdgeRouters(routers);
		}

	}

	public void setModelingLookAndFeels(List<ModelingLookAndFeel> lafs)
	{
		ShellImpl.this.assertEDT();

		this.lafs = lafs;
		// The snap manager receives the same list as the pages.
		snapManager.setLafs(lafs);

		for (Page page : binder.findAllPages())
		{
			if (page instanceof ModelingPage)
				((ModelingPage) page).setModelingLookAndFeels(lafs);
		}

	}

	public void setModelListeners(final List<ModelListener> listeners)
	{
		assertEDT();

		// Stored by reference, so pages created later share the caller's list.
		modelListeners = listeners;
		
		for (Page page : binder.findAllPages())
		{
			if (page instanceof ModelingPage)
				((ModelingPage) page).setModelListeners(listeners);
		}

		
	}
	
	public SnapManager getSnapManager() {
		return snapManager;
	}

	public void setActionProviders(List<ModelingActionProvider> actionProviders)
	{
		assertEDT();

		// Stored by reference, like the other list setters.
		this.actionProviders = actionProviders;

		for (Page page : binder.findAllPages())
		{
			if (page instanceof ModelingPage)
				((ModelingPage) page).setActionProviders(actionProviders);
		}


	}

	public void setDrawableFactories(final List<DrawableFactory> factories)
	{
		assertEDT();

		// The field keeps a copy for pages created later, while open pages receive the caller's
		// own list.
		drawableFactories = new ArrayList<DrawableFactory>(factories);
		//set the drawable factories on modelpages.

		for (Page page : binder.findAllPages()) 
		{
			if (page instanceof ModelingPage)
				((ModelingPage) page).setDrawableFactories(factories);
		}

	}

	public void setModelingRules(final List<ModelingRules> rules)
	{
		assertEDT();

		// Stored by reference and pushed to each open modeling page.
		this.modelingRules = rules;

		for (Page page : binder.findAllPages()) 
		{
			if (page instanceof ModelingPage)
				((ModelingPage)page).setModelingRules(rules);
		}



	}

	public void setModelDecorators(final List<ModelDecorator> decorators)
	{
		assertEDT();

		// Stored by reference and pushed to each open modeling page.
		this.modelDecorators = decorators;

		for (Page page : binder.findAllPages())
		{
			if (page instanceof ModelingPage)
				((ModelingPage)page).setModelDecorators(decorators);
		}


	}

	public void setRendererService(final RendererService renderer) 
	{
		assertEDT();

		// Each open modeling page gets its own new model renderer built from the default flavor,
		// or noModelRenderer when the service is null. Only the model renderer is replaced on open
		// pages.
		this.rendererService=renderer;

		for (Page page : binder.findAllPages())
		{
			if (page instanceof ModelingPage) 
			{
				((ModelingPage)page).setRenderer(
						renderer == null     ? noModelRenderer : 
									renderer.createModelRenderer(renderer.getDefaultFlavor()));
			}
		}	


	}

	public void setWidgetFactory(final WidgetFactory widgets)
	{
		assertEDT();

		// Also handed to EditorPicker in pickEditor and to each page created later.
		this.widgets = widgets;

		for (Page page : binder.findAllPages())
		{
			if (page instanceof ModelingPage)
				((ModelingPage)page).setWidgetFactory(widgets);
		}


	}

	public void setDrawableIconFactory(final DrawableIconFactory factory)
	{
		assertEDT();

		// Stored for pages created later, where it is passed to the ModelingPage constructor.
		iconFactory = factory;

		for (Page page : binder.findAllPages()) 
		{
			if (page instanceof ModelingPage)
				((ModelingPage)page).setDrawableIconFactory(factory);
		}


	}

	public void setModelExtensions(final ModelExtension[] exts) 
	{
		assertEDT();

		// Type sets are rebuilt from scratch. A type offered by two extensions appears once,
		// because both are sets.
		extensions = Arrays.asList(exts);
		symbolTypes.clear();
		modelTypes.clear();

		for (ModelExtension ext:exts) 
		{
			modelTypes.addAll(ext.getModelTypes());
			symbolTypes.addAll(ext.getSymbolTypes());
		}

		for (Page page : binder.findAllPages()) 
		{
			if (page instanceof ModelingPage)
				((ModelingPage)page).setModelExtensions(Arrays.asList(exts));
		}

		// The handler is notified last, after the shared sets and all pages hold the new types.
		attributeEventHandler.typesChanged(symbolTypes, modelTypes);
	}

	public void setAttributePresenters(final AttributePresenter[] presenters) 
	{
		assertEDT();

		// Diffs old against new. For example, old {A,B} and new {B,C} give removed {A} and added
		// {C}, so B stays untouched on every page. Duplicates in the array collapse.
		Set<AttributePresenter> newSet = new HashSet<>(Arrays.asList(presenters));
		Set<AttributePresenter> removed = new HashSet<> (this.presenters);
		removed.removeAll(newSet);
		Set<AttributePresenter> added = new HashSet<>(newSet);
		added.removeAll(this.presenters);
		this.presenters = new HashSet<>(Arrays.asList(presenters));

		for (Page page : this.binder.findAllPages()) 
		{
			if (page instanceof ModelingPage) 
			{
				// Additions are applied before removals on each page.
				for (AttributePresenter presenter : added)
					((ModelingPage)page).addAttributePresenter(presenter);

				for (AttributePresenter presenter : removed)
					((ModelingPage)page).removeAttributePresenter(presenter);
			}
		}

	}

	public void setAttributeEditors(AttributeEditor[] editors)
	{
		assertEDT();

		// Same diff as setAttributePresenters: only added and removed editors reach open pages.
		Set<AttributeEditor> newSet = new HashSet<>(Arrays.asList(editors));
		Set<AttributeEditor> removed = new HashSet<> (this.attributeEditors);
		removed.removeAll(newSet);
		Set<AttributeEditor> added = new HashSet<>(newSet);
		added.removeAll(this.attributeEditors);
		this.attributeEditors = new HashSet<>(Arrays.asList(editors));

		for (Page page : this.binder.findAllPages()) 
		{
			if (page instanceof ModelingPage) 
			{
				for (AttributeEditor editor : added)
					((ModelingPage)page).addAttributeEditor(editor);

				for (AttributeEditor editor : removed)
					((ModelingPage)page).removeAttributeEditor(editor);
			}
		}

	}

	public void setAttributeDataTypes(AttributeDataType[] dataTypes) 
	{
		assertEDT();

		// Same diff as setAttributePresenters, applied to data types.
		Set<AttributeDataType> newSet = new HashSet<>(Arrays.asList(dataTypes));
		Set<AttributeDataType> removed = new HashSet<> (this.attributeDataTypes);
		removed.removeAll(newSet);
		Set<AttributeDataType> added = new HashSet<>(newSet);
		added.removeAll(this.attributeDataTypes);
		this.attributeDataTypes = new HashSet<>(Arrays.asList(dataTypes));

		for (Page page : this.binder.findAllPages()) 
		{
			if (page instanceof ModelingPage) 
			{
				for (AttributeDataType dataType : added)
					((ModelingPage)page).addAttributeDataType(dataType);

				for (AttributeDataType dataType : removed)
					((ModelingPage)page).removeAttributeDataType(dataType);
			}
		}

	}

	public void setAttributeAggregators(AttributeAggregator[] aggregators) 
	{
		assertEDT();

		// Same diff as setAttributePresenters, applied to aggregators.
		Set<AttributeAggregator> newSet = new HashSet<>(Arrays.asList(aggregators));
		Set<AttributeAggregator> removed = new HashSet<> (this.attributeAggregators);
		removed.removeAll(newSet);
		Set<AttributeAggregator> added = new HashSet<>(newSet);
		added.removeAll(this.attributeAggregators);
		this.attributeAggregators = new HashSet<>(Arrays.asList(aggregators));

		for (Page page : this.binder.findAllPages()) 
		{
			if (page instanceof ModelingPage) 
			{
				for (AttributeAggregator agg : added)
					((ModelingPage)page).addAttributeAggregator(agg);

				for (AttributeAggregator agg : removed)
					((ModelingPage)page).removeAttributeAggregator(agg);
			}
		}
	}


	public void setConfigurationAdmin(final ConfigurationAdmin admin)
	{
		assertEDT();

		editors.setConfigurationAdmin(admin);
	}

	public void setEditorFactories(final Collection<EditorFactory> factories) 
	{
		assertEDT();

		// Editors started under the old factories are forgotten when the factory set changes.
		startedEditors.clear();
		editors.setEditorFactories(factories);
	}

	public void edit(final Object toEdit, final int x, final int y, final String requestedContext, final Consumer onSave) 
	{
		assertEDT();

		// A null pick covers both a cancelled choice and the case where no editor fits; in both,
		// nothing is started.
		final Map.Entry<Editor, EditSupport> pick = pickEditor(toEdit, requestedContext);

		if (pick!= null) 
		{
			// The editor is recorded and onSave is attached before startEdit, so the support
			// already has its callback when editing begins.
			startedEditors.add(pick.getKey());
			pick.getValue().setOnSave(onSave);
			pick.getKey().startEdit(pick.getValue(), x, y);
		}

	}

	public void edit(final Object toEdit, final String requestedContext, final Consumer onSave)
	{ 
		// Passes -1 for both coordinates to the five-argument form.
		edit(toEdit, -1, -1, requestedContext, onSave);
	}

	public void editProperties(final MTModelHeader model) throws IllegalStateException 
	{
		assertEDT();

		// Outside the modeling state the request is ignored.
		if (shellFrame instanceof MainFrame) 
		{
			edit(model, 0, 0, null);
		}

	}

	public void close(final MTModelHeader model) throws IllegalStateException   
	{
		assertEDT();

		// A model with no open page is ignored.
		final Page toClose = binder.findPageByContent(model);

		if (toClose != null)
			binder.closePage(toClose, true, null);

	}

	public void close(final Page page) throws IllegalStateException 
	{
		assertEDT();

		// Looks the page up through the binder and ignores it when the binder does not know it.
		final Page toClose = binder.findPage(page);

		if (toClose != null) 
			binder.closePage(toClose, true, null);

	}

	public CompletableFuture openModels(List<MTModelHeader> models)
	{
		assertEDT();

		MainFrame main = Application.getMainFrame();

		// When the main frame is hidden, nothing loads and the result is already complete with
		// true.
		if (!main.isVisible())
			return CompletableFuture.completedFuture(true);

		List<LoadWorker> workers = new ArrayList<>();

		// Workers get positions 0, 1, 2 and so on in list order. For three headers, the pages are
		// opened at positions 0, 1 and 2. Each worker turns busy mode on in its constructor.
		int pos = 0;
		for (MTModelHeader model : models) 
		{
			LoadWorker worker = new LoadWorker(model);
			worker.setPreferedPosition(pos);
			worker.execute();
			workers.add(worker);
			pos++;
		}

		CompletableFuture result = new CompletableFuture<>();

		WorkChain.start().make(() ->
		{
			for (LoadWorker w : workers)
			{
				// Waits for each worker's background step in turn. The first one that throws ends
				// the loop.
				w.get();
			}

			return this;

		})
		.send((obj, err) ->
		{
			// The future completes exceptionally with the error, or with true once every worker
			// has finished. An empty list still completes with true.
			if (err.isPresent())
			{
				result.completeExceptionally(err.get());
			}
			else
			{
				result.complete(true);
			}
		})
		.done();

		return result;
	}

	public void openModelAt(final MTModelHeader model, int preferedPosition)
	{
		assertEDT();

		final MainFrame main = Application.getMainFrame();

		if (!main.isVisible())
			return;

		// A page already open for this model is brought forward instead of being loaded again.
		Page page = main.getBinder().findPageByContent(model);

		if (page != null)
		{
			Application.getMainFrame().getBinder().openPage(page);
			return;
		}


		LoadWorker worker = new LoadWorker(model);
		worker.setPreferedPosition(preferedPosition);
		worker.execute();

	}

	@Override
	public void open(final MTModelHeader model) throws IllegalStateException 
	{
		// Integer.MAX_VALUE is passed as the position, the same value LoadWorker uses when no
		// position is set.
		openModelAt(model, Integer.MAX_VALUE);
	}

	public void open(final Page page) throws IllegalStateException 
	{
		assertEDT();

		MainFrame main = Application.getMainFrame();

		if (!main.isVisible())
			return;

		// A null page is ignored after the visibility check.
		if(page != null) 
			Application.getMainFrame().getBinder().openPage(page);

	}

	public void open(final MTSymbolHeader symbol) throws IllegalStateException {

		assertEDT();

		MainFrame main = Application.getMainFrame();

		if (!main.isVisible())
			return;

		// Symbols open through the editor picker, not as binder pages.
		edit(symbol, 0, 0, null);
	}

	public void open(final MTDocumentHeader document) throws IllegalStateException 
	{
		assertEDT();

		final MainFrame main = Application.getMainFrame();

		if (!main.isVisible())
			return;

		// Documents also open through the editor picker.
		edit(document, 0, 0, null);
	}

	public MTLanguage getCurrentLanguage() throws IllegalStateException 
	{
		assertEDT();

		return ExtensionFramework.getStore().getCurrentLanguage();
	}

	/* package private */ 
	void removeSelectionListener(SelectionListener listener) 
	{
		// The wrapper is found by identity and removed from every open modeling page.
		se.pelrabex.mt.shell.modeling.selection.SelectionListener wrapper =
				selectionMap.remove(listener);

		for (Page page : binder.findAllPages()) 
		{
			if (page instanceof ModelingPage)
				((ModelingPage) page).removeSelectionListener(wrapper);
		}

	}

	/*package private*/ 
	void addSelectionListener(SelectionListener listener)
	{
		// Rejects null so the identity map never holds a null key.
		if(listener == null) throw new NullPointerException();

		se.pelrabex.mt.shell.modeling.selection.SelectionListener wrapper = evt ->
		{
			// Only SELECTION_CHANGED events reach the public listener, with the source model's
			// current selection.
			if (evt.getID() == se.pelrabex.mt.shell.modeling.selection.SelectionEvent.SELECTION_CHANGED)
			{
				Selection sel = evt.getSource().getCurrentSelection();

				listener.selectionChanged(sel);
			}
		};

		// Pages created later pick this wrapper up in LoadWorker.done.
		selectionMap.put(listener, wrapper);

		for (Page page : binder.findAllPages()) 
		{
			if (page instanceof ModelingPage) 
			{
				((ModelingPage)page).addSelectionListener(wrapper);
			}
		}

	}

	/**
	 * One glass pane for each state, reused across busy periods. hideSuspendTicker always hides
	 * both.
	 */
	private final UIWorkingGlassPane mwgp = new UIWorkingGlassPane();
	private final UIWorkingGlassPane rwgp = new UIWorkingGlassPane();

	private void showSuspendTicker()
	{
		ShellState state = getState();

		if (state == ShellState.MODELING)
		{
			// A frame that already shows a UIWorkingGlassPane keeps it, even when it is the other
			// state's pane; only the pane for this state is made visible.
			if (!(shellFrame.getGlassPane() instanceof UIWorkingGlassPane))
			{
				shellFrame.setGlassPane(mwgp);
			}
			if (!mwgp.isVisible())
				mwgp.setVisible(true);
		}

		if (getState() == ShellState.REPOSITORY_BROWSING)
		{
			if (!(shellFrame.getGlassPane() instanceof UIWorkingGlassPane))
			{
				shellFrame.setGlassPane(rwgp);
			}
			if (!rwgp.isVisible())
				rwgp.setVisible(true);
		}


	}

	private TimerTask hideSuspendTicker()
	{
		// Runs on the busyModeTimer thread, so the hide is queued onto the EDT.
		return new TimerTask()
		{
			@Override
			public void run()
			{
				SwingUtilities.invokeLater(() ->
				{
					ShellState state = getState();
					// Both panes are hidden whenever the state is one of these two values.
					if (state == ShellState.MODELING || 
							state == ShellState.REPOSITORY_BROWSING)
					{
						rwgp.setVisible(false);
						mwgp.setVisible(false);
					}
				});
			}
		};
	}

	/* package private */
	void setStore(MTStore store)
	{
		// Moves languageListener from the old store to the new one. A null store on either side is
		// allowed.
		if (this.store != null)
		{
			this.store.removeLanguageListener(languageListener);
		}

		this.store = store;

		if (this.store != null)
		{
			this.store.addLanguageListener(languageListener);
		}
	}

	/*package private*/ void setMessageService(MessageService messageService)
	{
		// The lock listener is built with the current store, so setStore must come first for it to
		// see the intended store.
		this.messageService = messageService;

		if (lockListener != null)
		{
			lockListener.dispose();
			lockListener = null;
		}

		if (messageService != null)
		{
			lockListener = new RepositoryLockListener(this.store, messageService);
		}
	}

	/**
	 * Stores the given filter statuses as plugin data for the model type, in the background.
	 */
	private void queueSaveStatusFilter(final Map<Type, Boolean> filters, final ModelType t) 
	{
		new SwingWorker<Object, Object>() 
		{
			@Override
			protected Object doInBackground() throws Exception
			{
				// A fresh FilterProvider each time still names the same plugin data, because the
				// provider UUID is fixed.
				final MTDataProvider provider = new FilterProvider();
				final MTRepository repo = ExtensionFramework.getStore().getCurrentRepository();
				Collection<MTPluginData> found = repo.findPluginData(provider, t.getID());
				MTPluginData data;
				Properties props;
				if (found.isEmpty()) 
				{
					data = repo.createPluginData(provider, t.getID());
					props = new Properties();
				}
				else 
				{
					// Only the first matching entry is read and updated, and its stored properties
					// are loaded so that other keys are kept.
					data = found.iterator().next();
					props = new Properties();
					final ByteArrayInputStream stream = new ByteArrayInputStream(data.getBinaryContent());
					props.load(stream);
				}

				// Merges the statuses into the existing properties. For example, an entry with
				// "B.status=true" saved with filters {A=false} ends up holding both A.status=false
				// and B.status=true.
				for (Map.Entry<Type, Boolean> entry : filters.entrySet()) 
				{
					props.setProperty(entry.getKey().getID() + ".status", entry.getValue().toString());
				}

				final ByteArrayOutputStream stream = new ByteArrayOutputStream();
				props.store(stream, "");
				data.setBinaryContent(stream.toByteArray());

				data.save();
				return null;
			}

			@Override
			protected void done() 
			{
				// Calling get() on the EDT rethrows any background failure, wrapped in
				// RuntimeException.
				try 
				{
					get();
				}
				catch (InterruptedException | ExecutionException ex) 
				{
					throw new RuntimeException(ex);
				}
			}
		}.execute();
	}


	private final MTLanguageListener languageListener = new MTLanguageListener()
	{
		public void languageAdded(MTLanguage language)
		{
			// Cached filters are dropped when a language is added or removed, so LoadWorker.done
			// builds new ones for the next model of each type. Edits and changes leave them in
			// place.
			attributeFilters.clear();
		}

		public void languageRemoved(MTLanguage language)
		{
			attributeFilters.clear();
		}

		public void languageEdited(MTLanguage language)
		{
		}

		public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage)
		{
		}
	};


	private void registerServices()
	{
		// Publishes the binder under the Binder interface name and the shell under Shell, with no
		// service properties.
		ExtensionFramework.registerService(Binder.class.getName(),binder,null);
		ExtensionFramework.registerService(Shell.class.getName(),this,null);
	}

	private static class SuspendEvent extends AWTEvent
	{
		public SuspendEvent(ShellImpl shell, boolean suspend)
		{
			// The event id holds +1 to suspend or -1 to resume; InputMaskEventQueue adds it to the
			// counter.
			super(shell, suspend ? +1 : -1);
		}
	}

	/**
	 * Catches suspend events sent from the shell and discards 
	 * other events if the shell is suspended
	 */
	private class InputMaskEventQueue extends java.awt.EventQueue
	{
		/**
		 * Nesting depth of suspend calls. It is only changed inside dispatchEvent on the EDT.
		 */
		private int suspendCounter = 0;
		private long timeWhenFirstSuspended;
		/**
		 * Minimum time, in milliseconds, that the ticker stays up once shown.
		 */
		private static final long MIN_TICKER_TIME = 800;

		@Override
		protected void dispatchEvent(AWTEvent event)
		{
			// Trace: true takes the count from 0 to 1 and records the time, a nested true makes it
			// 2, and each false lowers it. At 0 the hide is scheduled after max(0, 800 − elapsed)
			// ms, so a resume after 300 ms hides after 500 ms and one after 1200 ms hides at once.
			if (event.getSource() == ShellImpl.this && event instanceof SuspendEvent)
			{
				if (suspendCounter == 0 && event.getID() > 0)
				{
					timeWhenFirstSuspended = System.currentTimeMillis();
				}

				suspendCounter += event.getID();

				if (suspendCounter == 0 && event.getID() < 0)
				{
					long tickerTimeLeft = MIN_TICKER_TIME - (System.currentTimeMillis() - timeWhenFirstSuspended);
					busyModeTimer.schedule(hideSuspendTicker(), tickerTimeLeft < 0 ? 0 : tickerTimeLeft);
				}

				// Clamps an unmatched resume so later suspends still count from zero.
				if (suspendCounter < 0)
				{
					/*This should never happen, but if we suspend/resume the app in different code paths
					for whatever reason, this might happen*/
					suspendCounter = 0;
				}

			}
			else
			{
				// Only input events (keys, mouse) are dropped. Paint and invocation events still
				// run, so the UI repaints, and the SwingWorker done() that calls setBusy(false)
				// can still arrive.
				if (event instanceof InputEvent && 
                    suspendCounter != 0)
				{
					//event is input from user and we're busy.
					return;
				}
				else
				{
					super.dispatchEvent(event);
				}
			}
		}

		public boolean isSuspended()
		{
			return suspendCounter != 0;
		}
	}

	/**
	 * Carries the loaded model and the repository's attribute types from the background step to
	 * done().
	 */
	private static class LoadResult
	{
		private final MTCompleteModel model;
		private final List<MTAttributeType> attributes;

		public LoadResult(MTCompleteModel model, List<MTAttributeType> attributes)
		{
			this.model = model;
			this.attributes = attributes;
		}
	}

	private class LoadWorker extends SwingWorker<LoadResult, Void>
	{
		/**
		 * Volatile because these values are written on the EDT and read by the worker thread and
		 * in done().
		 */
		private volatile MTModelHeader header;
		private volatile int pos = Integer.MAX_VALUE;
		private final Set<Type> types;

		public LoadWorker(MTModelHeader header)
		{
			this.header = header;
			// Snapshot of the symbol types at construction, plus the model's own type.
			this.types = new HashSet<>(symbolTypes);
			this.types.add(header.getType());
			// Each worker turns busy mode on once; done() turns it off once.
			setBusy(true);
		}

		public void setPreferedPosition(int preferedPosition)
		{
			pos = preferedPosition;
		}

		@Override
		protected LoadResult doInBackground() throws Exception
		{
			// Loading runs on the worker thread. A null model makes done() log a warning and stop.
			MTCompleteModel model = header.load();

			if(model == null)
				return null;  

			// For a model with no vertices, min stays Long.MAX_VALUE and max stays Long.MIN_VALUE,
			// so the range check below fails and nothing is renumbered.
			long min = Long.MAX_VALUE;
			long max = Long.MIN_VALUE;

			for (MTCompleteVertex v:model.getVertices())
			{
				long z = v.getZOrder();
				min = Math.min(z, min);
				max = Math.max(z, max);
			}

			/* z-orders outside +-1'000'000 are treated as corrupt and the vertices are renumbered.*/
			if (min < -1000000 || max > 1000000)
			{
				Logger.getLogger(LoadWorker.class.getName()).log(Level.SEVERE, "Invalid z-order in this model, fixing it");
				List<MTCompleteVertex> vertices = new ArrayList<>(model.getVertices());
				// Ascending by z-order. Collections.sort is stable, so vertices with equal z keep
				// their relative order.
				Collections.sort(vertices, (o1, o2) ->
				{
					long z1 = o1.getZOrder();
					long z2 = o2.getZOrder();

					if (z1 == z2)
					{
						return 0;
					}
					else if (z1 > z2)
					{
						return +1;
					}
					else
					{
						return -1;
					}
				});

				// Renumbers to 0..n−1 in sorted order. For example, z values {5, 2000000, -3}
				// become -3→0, 5→1, 2000000→2.
				for (int i = 0; i < vertices.size(); i++)
				{
					MTCompleteVertex vertex = vertices.get(i);
					vertex.setZOrder(i);

					try
					{
						vertex.save();
					}
					catch (Exception ex)
					{
						// A failed save is logged and the loop goes on, so the remaining vertices
						// are still renumbered.
						Logger.getLogger(LoadWorker.class.getName()).log(Level.SEVERE, "Failed to save vertex when fixing z-order", ex);
					}
				}
			}


			// Attribute types are fetched here, off the EDT, and handed to the filters in done().
			List<MTAttributeType> attributeTypes = ExtensionFramework.getStore().getCurrentRepository().findAttributeTypes();

			Collection<MTPluginData> filterData = ExtensionFramework.getStore().getCurrentRepository().
					findPluginData(new FilterProvider(), header.getTypeID());

			if(!filterData.isEmpty())
			{
				MTPluginData data = filterData.iterator().next();
				Properties p = new Properties();
				p.load(new ByteArrayInputStream(data.getBinaryContent()));
			}

			return new LoadResult(model, attributeTypes);
		}

		@Override
		protected void done() 
		{
			try 
			{
				// Runs first, so busy mode ends even on the early returns below and when get()
				// throws.
				setBusy(false);

				LoadResult result = get();

				if (result == null)
				{
					Logger.getLogger(getClass().getName()).log(Level.WARNING, "Trying to load model with id={0} returned null.", header.getID());
					return;
				}

				MTCompleteModel model = result.model;
				List<MTAttributeType> attributeTypes = result.attributes;

				if(model == null)
					return;       

				// search for existing page first
				final Page existing = binder.findPageByContent(model);

				// When a page for this model is already open, it is moved to the requested
				// position instead of being duplicated.
				if (existing != null)
				{
					binder.openPageAt(existing, pos);
					return;
				}

				final MTUser currentUser = ExtensionFramework.getStore().getCurrentUser();

				// Models the current user cannot read are dropped without a message.
				if(!model.canUserRead(currentUser))
					return;

				// see if creating Modeling Page or Repository Page
				if(!(shellFrame instanceof MainFrame))
					return;

				// do we have the type?
				if(model.getType() == null) 
				{
					JOptionPane.showMessageDialog(
							shellFrame,
							langBundle.getString("This_model_is_created_with_an_extension_that_is_no_longer_available"),
							langBundle.getString("Missing_Extension"),JOptionPane.ERROR_MESSAGE);
					return;
				}

				final ModelRenderer renderer = findModelRenderer();
				final DrawableRenderer drawableRenderer = findDrawableRenderer();     

				final MTStore store = ExtensionFramework.getStore();

				//One attribute filter per type.
				AttributeFilter filter = attributeFilters.get(model.getType());

				if (filter == null) 
				{
					filter = new AttributeFilter(model.getType(), attributeEventHandler, attributeTypes);
					attributeFilters.put(model.getType(), filter);
				}

				// Every cached filter, not only this one, is refreshed with the newly fetched
				// attribute types.
				for (AttributeFilter f : attributeFilters.values()) 
				{
					f.setAttributeTypes(attributeTypes);
				}

				final ModelingPage page = new ModelingPage(ShellImpl.this,renderer,iconFactory,drawableRenderer,
						model,store,extensions, langBundle, filter, attributeEventHandler, rendererService);

				// Applies the latest stored collaborators, so the new page matches what the
				// setters pushed to open pages.
				page.setEdgeRouters(edgeRouters);
				page.setDrawableFactories(drawableFactories);
				page.setModelingLookAndFeels(lafs);
				page.setModelListeners(modelListeners);
				page.setActionProviders(actionProviders);
				page.setModelingRules(modelingRules);
				page.setModelDecorators(modelDecorators);
				page.setWidgetFactory(widgets);

				for (AttributePresenter p : presenters)
					page.addAttributePresenter(p);

				for (AttributeEditor e : attributeEditors)
					page.addAttributeEditor(e);

				for (AttributeDataType t : attributeDataTypes)
					page.addAttributeDataType(t);

				for (AttributeAggregator agg : attributeAggregators)
					page.addAttributeAggregator(agg);

				binder.openPageAt(page, pos);

				// Selection wrappers are attached after the page is opened in the binder.
				for(final se.pelrabex.mt.shell.modeling.selection.SelectionListener selectionListener:selectionMap.values())
				{
					page.addSelectionListener(selectionListener);
				}
			}
			catch (InterruptedException | ExecutionException ex) 
			{
				// Load failures are rethrown on the EDT, wrapped in RuntimeException.
				throw new RuntimeException(ex);
			}
		}

	}

	private class FilterProvider implements MTDataProvider
	{
		/**
		 * This UUID is what ties the plugin data saved in queueSaveStatusFilter to the data read
		 * in LoadWorker. Every other method of this provider is a no-op or returns null, false or
		 * an empty string.
		 */
		public java.util.UUID getProviderUUID() 
		{
			return java.util.UUID.fromString("df56fc60-9330-11e3-baa8-0800200c9a66");
		}

		public void imported() 
		{
		}

		public byte[] replaceBinaryData(final MTPluginDataOperations.Data data, final String fromLangUUID, final String toLangUUID) 
		{
			return null;
		}

		public String replaceTextData(final MTPluginDataOperations.Data data, final String fromLangUUID, final String toLangUUID) 
		{
			return "";
		}      

		public boolean hasData(final MTCompleteModel model) 
		{
			return false;
		}
		public Object createOrLoadData(final MTStore store, final MTCompleteModel model, 
				final Collection<MTPluginData> existing) 
		{
			return null;
		}

		public boolean hasData(final MTCompleteSymbol symbol) 
		{
			return false;
		}
		public Object createOrLoadData(final MTStore store, final MTCompleteSymbol symbol, 
				final Collection<MTPluginData> existing) 
		{
			return null;
		}

		public boolean hasData(final MTDocument document) 
		{ 
			return false;
		}
		public Object createOrLoadData(final MTStore store, final MTDocument document, 
				final Collection<MTPluginData> existing) 
		{
			return null;
		}

		public void vertexAdded(MTCompleteVertex vertex)
		{
		}

		public void vertexRemoved(MTCompleteVertex vertex)
		{
		}

		public void edgeAdded(MTCompleteEdge edge)
		{
		}

		public void edgeRemoved(MTCompleteEdge edge)
		{
		}

	}


	// Helper methods

	private DrawableRenderer findDrawableRenderer() 
	{

		// Builds a new renderer from the default flavor on every call, so each page gets its own.
		if (this.rendererService == null) 
		{
			return noDrawableRenderer;
		}
		else 
		{
			return this.rendererService.createDrawableRenderer(this.rendererService.getDefaultFlavor());
		}

	}

	private ModelRenderer findModelRenderer() 
	{
		if (this.rendererService == null) 
		{
			return noModelRenderer;
		}
		else 
		{
			return this.rendererService.createModelRenderer(this.rendererService.getDefaultFlavor());
		}
	}

	private Map.Entry<Editor,EditSupport> pickEditor(final Object object, final String requestedContext) 
	{
		// A new picker on each call, built from the current editor model and widget factory.
		final EditorPicker picker = new EditorPicker(shellFrame,editors, widgets, langBundle);

		final EditorFactory chosen = picker.pickEditorFactory(object, requestedContext);

		if (chosen != null) 
		{
			final EditSupport chosenSupport = chosen.getSupport(object, requestedContext);
			return new AbstractMap.SimpleEntry<>(chosen.getEditor(chosenSupport), chosenSupport);
		}
		else if(!editors.hasSupport(object, requestedContext))
		{
			// The dialog appears only when no editor supports the object. When support exists but
			// no factory was chosen, null is returned without a message.
			JOptionPane.showMessageDialog(
					shellFrame,
					"could not find a suitable editor",
					"no editor",
					JOptionPane.INFORMATION_MESSAGE);
			return null;

		} // else pick was canceled so return null
		else 
		{
			return null;
		}
	}



	private void assertEDT()
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			// Beta builds throw; other builds log at SEVERE and let the caller continue off the
			// EDT.
			if (isBeta)
				throw new IllegalStateException("Must only be called on the event dispatch thread");
			else
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Must only be called on the event dispatch thread");
		}
	}
	
	/**
	 * Runs r on the event dispatch thread, directly if already on it.
	 */
	private void edt(Runnable r) throws IllegalStateException
	{
		// On the EDT, r runs synchronously and any exception reaches the caller. Elsewhere it is
		// queued and the call returns at once.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
