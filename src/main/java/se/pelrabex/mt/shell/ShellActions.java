/*
 * Builds and maintains the shell window's menu bar: File with Export and Import submenus, Tools,
 * View and Help. It also keeps a registry of ShellActions keyed by ID and binds their key strokes
 * on the frame's root pane. Service and provider setters may run before or after init; each
 * rebuilds its menu only once that menu exists. Items other components add before init are queued
 * in toAdd and replayed at the end of init; after init they are tracked per requester so
 * removeMenuItems can detach them. Shared items let several listeners drive one Action under a
 * string key, and dispose tears down menus, listener and key bindings.
 */
package se.pelrabex.mt.shell;

import galvovan.AppDocuments;
import galvovan.Application;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.gui.WorkspaceMenu;
import galvovan.language.Babel;
import galvovan.language.LanguageMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.exportservice.ExportConfig;
import se.pelrabex.extensions.exportservice.ExportService;
import se.pelrabex.extensions.importservice.ImportConfig;
import se.pelrabex.extensions.importservice.ImportService;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderAdapter;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.HelpActionProvider;
import se.pelrabex.extensions.ui.ModelingAction;
import se.pelrabex.extensions.ui.ModelingActionProvider;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.extensions.ui.ValidatorService;
import se.pelrabex.mt.KeyboardShortcut;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.measurement.PaperLayout;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.DefaultShellActions.ActionID;
import se.pelrabex.mt.shell.DefaultShellActions.MenuID;
import se.pelrabex.mt.shell.DefaultShellActions.SwingActionWrapper;
import se.pelrabex.mt.shell.widgets.ContextMenu;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Handles the shell actions. 
 * Stores, updates and creates - and acts as central point for menu item related combinations.
 */
public class ShellActions {
	
	/**
	 * Loaded once per class from Babel; every menu title and label below is looked up in this
	 * bundle.
	 */
	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	
	private JFrame frame;
	/**
	 * Registered actions by ID: ActionID entries use the enum constant's name, service actions use
	 * the service's fully qualified class name. Registering the same ID again replaces the earlier
	 * entry.
	 */
	private Map<String, ShellAction> actionMap = new HashMap<String, ShellAction>();
	/**
	 * Items added after init, grouped by the requester object passed to addMenuItem; shared items
	 * use their shared key string as requester.
	 */
	private Map<Object, Collection<JMenuItem>> userItems = new HashMap<Object, Collection<JMenuItem>>();
	private Binder binder;
	private ShellImpl shell;
	private Margin margin;
	private Action toggleMarginAction;
	private Grid grid;
	private Action toggleGridAction;
	private JMenuBar menuBar;
	private JMenu fileMenu;
	private JMenu exportMenu;
	private JMenu importMenu;
	private JMenu toolsMenu;
	private JMenu viewMenu;
	private JMenu helpMenu;
	
	private Map<PaperLayout, Action> marginSubActions = new HashMap<PaperLayout, Action>();
	
	/**
	 * Copy of externally supplied actions, registered again at the end of each createActions so
	 * they replace any default action with the same ID.
	 */
	private List<ShellAction> registeredActions = new ArrayList<ShellAction>();
	private List<ExportService> exportServices = new ArrayList<ExportService>();
	private List<ImportService> importServices = new ArrayList<ImportService>();
	private Collection<HelpActionProvider> helpActionProviders = new ArrayList<HelpActionProvider>();
	private Collection<ValidatorService> validatorServices = new ArrayList<ValidatorService>();
	private List<ModelingActionProvider> actionProviders = new ArrayList<ModelingActionProvider>();

	/**
	 * Registers at once and also keeps a copy for later inits; before init no frame exists, so
	 * registerKeyStroke only updates accelerators until createActions registers them again.
	 */
	public void setShellActions(Collection<ShellAction> actions) {
		registeredActions = new ArrayList<ShellAction>(actions);
		for (ShellAction action : actions) {
			registerAction(action);
		}
	}	
	
	/**
	 * Actions are registered before the menu is rebuilt, because populateExportMenu looks each one
	 * up by class name.
	 */
	public void setExportServices(Collection<ExportService> services) {		
		exportServices = new ArrayList<ExportService>(services);
		createExportActions();
		if (exportMenu != null) {
			populateExportMenu();
		}
	}
	
	/**
	 * The collection is kept as given rather than copied; the validator entry appears only when it
	 * holds exactly one service.
	 */
	public void setValidatorServices(Collection<ValidatorService> services) {
		validatorServices = services;
		createValidatorAction();
		if (toolsMenu != null) {
			populateToolsMenu();
		}
	}
	
	public void setImportServices(Collection<ImportService> services) {		
		importServices = new ArrayList<ImportService>(services);
		createImportActions();
		if (importMenu != null) {
			populateImportMenu();
		}
	}	
	
	public void setHelpProviders(Collection<HelpActionProvider> services) {		
		helpActionProviders = services;
		if (helpMenu != null) {
			populateHelpMenu();
		}
	}
	
	public void setActionProviders(Collection<ModelingActionProvider> providers) {		
		// Sorted case-insensitively by implementation class name so Tools menu order does not
		// depend on injection order; for example "a.B" sorts before "a.c" because 'b' < 'c'.
		actionProviders = providers.stream().sorted((a,b) -> a.getClass().getName().compareToIgnoreCase(b.getClass().getName())).collect(Collectors.toList());
		if (toolsMenu != null) {
			populateToolsMenu();
		}
	}
	
	public void init(ShellImpl shell, Binder binder, boolean switchWorkspace, boolean singleWorkspace) {
		// Snapshot taken first because dispose clears toAdd; without it, items queued before init
		// would be lost.
		Map<Object, Map<MenuID, JMenuItem>> addThese = new LinkedHashMap<Object, Map<MenuID, JMenuItem>>(toAdd);
		// On a workspace switch dispose is skipped, so the existing View menu and its items are
		// kept and reattached below.
		if (!switchWorkspace) {
			dispose();
		}
		
		this.binder = binder;
		this.shell = shell;
		frame = shell.getShellFrame();
		margin = Margin.instance();
		grid = Grid.instance();
		menuBar = new JMenuBar();
		frame.setJMenuBar(menuBar);
		
		// Must run before any asSwingAction call, since those look IDs up in actionMap and cast
		// the result.
		createActions();

		// Lets the image export action follow the selected page; see binderAdapter.
		binder.addBinderListener(binderAdapter);
		
		fileMenu = new JMenu(langBundle.getString("FileMenu"));
		menuBar.add(fileMenu);
		
		fileMenu.add(asSwingAction(ActionID.NEW_MODEL));
		fileMenu.add(asSwingAction(ActionID.OPEN_MODEL));
		
		fileMenu.addSeparator();
		fileMenu.add(asSwingAction(ActionID.PRINT_MODEL));
		
		fileMenu.addSeparator();
		
		fileMenu.add(asSwingAction(ActionID.CLOSE));
		fileMenu.add(asSwingAction(ActionID.CLOSE_ALL));
		fileMenu.add(asSwingAction(ActionID.CLOSE_OTHERS));
		
		fileMenu.addSeparator();
		
		exportMenu = new JMenu(langBundle.getString("Export2"));
		populateExportMenu();
		fileMenu.add(exportMenu);

		importMenu = new JMenu(langBundle.getString("Import2"));
		populateImportMenu();
		fileMenu.add(importMenu);
		
		fileMenu.addSeparator();
		
		// The workspace submenu is offered only when more than one workspace is possible.
		if (!singleWorkspace) {
			fileMenu.add(new WorkspaceMenu(ExtensionFramework.getStore(), shell));
		}
		
		fileMenu.add(asSwingAction(ActionID.CLOSE_REPOSITORY));
		
		toolsMenu = new JMenu(langBundle.getString("Tools"));
		populateToolsMenu();
		menuBar.add(toolsMenu);
		
		// The View menu is created and filled only on a fresh init; on a switch the earlier
		// instance, with its items, goes onto the new bar.
		if (!switchWorkspace) {
			viewMenu = new JMenu(langBundle.getString("View"));
		}
		menuBar.add(viewMenu);	

		if (!switchWorkspace) {
			viewMenu.add(new JCheckBoxMenuItem(asSwingAction(ActionID.TOGGLE_TREE)));
			
			viewMenu.addSeparator();
			
			viewMenu.add(asSwingAction(ActionID.START_PAGE));
			viewMenu.add(asSwingAction(ActionID.SEARCH));
			
			viewMenu.addSeparator();
		}

		helpMenu = new JMenu(langBundle.getString("Help"));
		
		populateHelpMenu();
		
		menuBar.add(helpMenu);
		
		
		// menuBar is non-null by now, so each replayed item is attached directly instead of being
		// queued again.
		for (Map.Entry<Object, Map<MenuID, JMenuItem>> entry : addThese.entrySet()) {
			Object requester = entry.getKey();
			for (Map.Entry<MenuID, JMenuItem> menuEntry : entry.getValue().entrySet()) {
				addMenuItem(requester, menuEntry.getKey(), menuEntry.getValue());
			}
		}
	}
	
	/**
	 * Guarded by menuBar so a second call does only the toAdd clearing. Clearing the root pane's
	 * action and input maps removes every binding in them, not only those this class added.
	 */
	public void dispose() {
		if (menuBar != null) {
			helpMenu = null;
			viewMenu = null;
			toolsMenu = null;
			fileMenu = null;
			binder.removeBinderListener(binderAdapter);
			frame.setJMenuBar(null);
			menuBar = null;
			frame.getRootPane().getActionMap().clear();
			frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).clear();
			userItems.clear();
			frame = null;
			binder.removeBinderListener(binderAdapter);
			binder = null;
			margin = null;
			grid = null;
			
			// Shared entries are dropped with the menus they were attached to; later
			// addSharedMenuItem calls build new ones.
			sharedItems.clear();
			sharedActions.clear();
			sharedMenus.clear();
		}
		toAdd.clear();		
	}
	
	/**
	 * Queue of items requested while no menu bar exists. LinkedHashMaps keep requester and menu
	 * order, and each requester holds one item per MenuID, so a second queued item for the same
	 * menu replaces the first.
	 */
	private Map<Object, Map<MenuID, JMenuItem>> toAdd = new LinkedHashMap<Object, Map<MenuID, JMenuItem>>();
	
	public void addMenuItem(Object requester, MenuID menuID, JMenuItem item) {
		// Any null argument makes the call a silent no-op.
		if (requester == null || menuID == null || item == null) {
			return;
		}
		
		if (menuBar == null) {
			Map<MenuID, JMenuItem> map = toAdd.get(requester);
			if (map == null) {
				map = new LinkedHashMap<MenuID, JMenuItem>();
				toAdd.put(requester, map);
			}
			map.put(menuID, item);
		} else {
			// Recorded before attaching so removeMenuItems and getMenuItems can find it.
			getUserItems(requester).add(item);
			
			JMenu menu = null;
			switch (menuID) {
			case FILE:
				menu = fileMenu;
				break;
			case HELP:
				menu = helpMenu;
				break;
			case TOOLS:
				menu = toolsMenu;
				break;
			case VIEW:
				menu = viewMenu;
				break;
			}
			
			// Items from this requester go to index 1 of the View menu; on a fresh init index 0 is
			// the tree-toggle checkbox, so they land directly below it.
			if ("view-model-matrix".equals(requester) && menu == viewMenu) { 
				viewMenu.add(item, 1);
			} else {
				menu.add(item);
			}
		}
	}
	
	/**
	 * One menu item, one Action and a listener list per shared key; the three maps are filled and
	 * emptied together.
	 */
	private Map<String, JMenuItem> sharedItems = new HashMap<String, JMenuItem>();
	private Map<String, Action> sharedActions = new HashMap<String, Action>();
	private Map<String, List<ActionListener>> sharedMenus = new HashMap<String, List<ActionListener>>();
	
	
	/**
	 * The first call for a key creates the Action and item and adds it through addMenuItem with
	 * the key as requester. Later calls only append the listener, so their title, icon, menuID and
	 * isCheckbox are ignored. Every caller gets the same Action back.
	 */
	public Action addSharedMenuItem(String sharedKey, MenuID menuID, String title, Icon icon, ActionListener actionPerformed, boolean isCheckbox) {
		Action itemAction = sharedActions.get(sharedKey);
		if (itemAction == null) {
			itemAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					// menu items toggle their own selection; other sources (e.g. key strokes) toggle it here
					if (!(e.getSource() instanceof JMenuItem)) {
						// "SwingSelectedKey" is Action.SELECTED_KEY. Traced: true becomes null,
						// false becomes true, and null stays null, so a key stroke can clear a
						// checked state but not set an unset one.
						Boolean selected = (Boolean) getValue("SwingSelectedKey");
						if (selected != null) {
							putValue("SwingSelectedKey", !selected ? true : null);
						}
					}					
					// Forwards the event to every listener registered under the key, in
					// registration order.
					for (ActionListener al : sharedMenus.get(sharedKey)) {
						al.actionPerformed(e);
					}
				}
			};
			itemAction.putValue(Action.NAME, title);
			itemAction.putValue(Action.SHORT_DESCRIPTION, title);
			itemAction.putValue(Action.SMALL_ICON, icon);
			itemAction.putValue("SwingSelectedKey", null); // nötig für Checkbox-Menü
			sharedActions.put(sharedKey, itemAction);
			
			JMenuItem shared;
			if (isCheckbox) {
				shared = new JCheckBoxMenuItem(itemAction);	
			} else {
				shared = new JMenuItem(itemAction);
			}
			
			sharedItems.put(sharedKey, shared);
			addMenuItem(sharedKey, menuID, shared);
		}
		List<ActionListener> sharedListeners = sharedMenus.get(sharedKey);
		if (sharedListeners == null) {
			sharedListeners = new ArrayList<ActionListener>();
			sharedMenus.put(sharedKey, sharedListeners);
		}
		sharedListeners.add(actionPerformed);
		return itemAction;
	}
	
	public void removeSharedMenuItem(String sharedKey, ActionListener al) {
		// An unknown key falls back to a fresh empty list, so nothing is removed. Shared entries
		// are torn down only when this removal empties the list.
		List<ActionListener> list = sharedMenus.getOrDefault(sharedKey, new ArrayList<>());
		if (list.remove(al) && list.isEmpty()) {
			sharedActions.remove(sharedKey);
			removeMenuItems(sharedKey);
			sharedItems.remove(sharedKey);
			sharedMenus.remove(sharedKey);
		}
	}
	
	
	public Collection<JMenuItem> getMenuItems(Object requester) {
		// Read-only view of the live list; asking for an unknown requester creates an empty entry
		// for it.
		return Collections.unmodifiableCollection(getUserItems(requester));
	}
	
	public void removeMenuItems(Object requester) {
		// Before init only the queued items are dropped. Afterwards, Swing places a JMenu's items
		// in its popup menu, so the JPopupMenu branch normally applies; items with any other
		// parent stay in the list.
		if (menuBar == null) {
			toAdd.remove(requester);
		} else {
			Iterator<JMenuItem> items = getUserItems(requester).iterator();
			while (items.hasNext()) {
				JMenuItem item = items.next();		
				if (item.getParent() instanceof JMenu) {
					((JMenu) item.getParent()).remove(item);
					items.remove();
				} else if (item.getParent() instanceof JPopupMenu) {
					((JPopupMenu) item.getParent()).remove(item);
					items.remove();
				}
			}
		}
	}
	
	/**
	 * Order: the two service classes matched by name come first when the user may export data,
	 * image export always follows, and the remaining services come last. For example [X, current,
	 * main] with the privilege gives main, current, image, X. Work is done on a copy so
	 * exportServices keeps all entries.
	 */
	private void populateExportMenu() {
		exportMenu.removeAll();
		ExportService mtService = null;
		ExportService mtCurrentService = null;
		List<ExportService> tmp = new ArrayList<ExportService>(exportServices);
		Iterator<ExportService> it = tmp.iterator();
		while (it.hasNext()) {
			ExportService svc = it.next();
			switch (svc.getClass().getName()) {
				case "se.pelrabex.mt.exp.ExportServiceImpl":
					mtService = svc;
					it.remove();
					break;
	
				case "se.pelrabex.mt.exp.ExportCurrentImpl":
					mtCurrentService = svc;
					it.remove();
					break;
			}
		}

		MTUserHeader user = ExtensionFramework.getStore().getCurrentUser();
		if (user != null && user.hasPrivileges(MTUserHeader.RepositoryPrivilege.EXPORT_DATA)) {
			if (mtService != null) {
				exportMenu.add(asSwingAction(mtService.getClass().getName()));
			}
			if (mtCurrentService != null) {
				exportMenu.add(asSwingAction(mtCurrentService.getClass().getName()));
			}
		}
		
		exportMenu.add(asSwingAction(ActionID.EXPORT_TO_IMAGE));
		
		if (user != null && user.hasPrivileges(MTUserHeader.RepositoryPrivilege.EXPORT_DATA)) {
			for (ExportService service : tmp) {
				exportMenu.add(asSwingAction(service.getClass().getName()));
			}
		}
	}

	private void populateToolsMenu() {
		// Without a current repository the menu is left empty after removeAll.
		MTStore store = ExtensionFramework.getStore();
		
		toolsMenu.removeAll();
		
		if (store.getCurrentRepository() != null) {
			if (store.getCurrentUser().hasPrivileges(MTUserHeader.RepositoryPrivilege.PUBLISH)) {
				toolsMenu.add(asSwingAction(ActionID.PUBLISH));
			}
	
			RepositoryConfigurationDudemeister config = RepositoryConfigurationDudemeister.instance();
			// Shown only with exactly one validator, matching createValidatorAction, which
			// registers the action only in that case.
			if (config != null && validatorServices.size() == 1) {
				toolsMenu.add(asSwingAction(validatorServices.iterator().next().getClass().getName()));
			}

			toolsMenu.addSeparator();
			toolsMenu.add(asSwingAction(ActionID.COLORS));
			if (ExtensionFramework.getStore().isRemote() || ExtensionFramework.getStore().isLocal()) {
				toolsMenu.add(asSwingAction(ActionID.PERMISSION_SETTINGS));
			}

	
			final JMenu langMenu = new LanguageMenu();
			langMenu.setText(langBundle.getString("Languages"));
	
			toolsMenu.add(langMenu);			
			
			// Ensures a single separator before the first provider that returns any tools actions;
			// providers with none add nothing.
			boolean providerSeparatorAdded = false;
			for (ModelingActionProvider provider : actionProviders) {
				List<ModelingAction> actions = provider.getToolsActions();
				if (!actions.isEmpty()) {
					if (!providerSeparatorAdded) {
						providerSeparatorAdded = true;
						toolsMenu.addSeparator();
					}
					ContextMenu subMenu = new ContextMenu();
					subMenu.add(actions, toolsMenu);
				}
			}			
		
			toolsMenu.addSeparator();		
			toolsMenu.add(asSwingAction(ActionID.OPTIONS));
		}
	}

	private void populateImportMenu() {
		// Without a current workspace the menu is not cleared and keeps its previous items.
		if (ExtensionFramework.getStore().getCurrentWorkspace() != null) {
			importMenu.removeAll();
			ImportService mtService = null;
			List<ImportService> tmp = new ArrayList<ImportService>(importServices);
			Iterator<ImportService> it = tmp.iterator();
			while (it.hasNext()) {
				ImportService svc = it.next();
				if (svc.getClass().getName().equals("se.pelrabex.mt.imp.ImportServiceImpl")) {
					mtService = svc;
					it.remove();
				}
			}
			// The service class matched by name is listed first, then the rest in injection order.
			if (mtService != null) {
				importMenu.add(asSwingAction(mtService.getClass().getName()));
			}
			
			for (ImportService service : tmp) {
				importMenu.add(asSwingAction(service.getClass().getName()));
			}
			
			// A locked workspace disables every import entry; the items stay visible.
			if (ExtensionFramework.getStore().getCurrentWorkspace().isLocked()) {
				for (int i = 0; i < importMenu.getItemCount(); i++) {
					importMenu.getItem(i).setEnabled(false);
				}
			}
		}
	}
	
	/**
	 * Fixed entries bracket the provider items; the extra separator is added only when a provider
	 * supplies at least one item.
	 */
	private void populateHelpMenu() {
		helpMenu.removeAll();
		
		helpMenu.add(AppDocuments.AppDocType.USER_GUIDE.getAction());
		helpMenu.add(asSwingAction(ActionID.SHORTCUTS));
		helpMenu.add(asSwingAction(ActionID.SUPPORT_INFO));
		helpMenu.add(AppDocuments.AppDocType.SYSTEM_REQUIREMENTS.getAction());
		
		helpMenu.addSeparator();
		
		List<JMenuItem> otherItems = new ArrayList<JMenuItem>();
		for (HelpActionProvider provider : helpActionProviders) {
			otherItems.addAll(provider.getHelpItems());
		}
		
		if (!otherItems.isEmpty()) {
			for (JMenuItem helpItem : otherItems) { 
				helpMenu.add(helpItem);
			}
			helpMenu.addSeparator();
		}
		
		helpMenu.add(asSwingAction(ActionID.LICENSE_KEY));
		helpMenu.add(asSwingAction(ActionID.ABOUT_DIALOG));
	}
	
	/**
	 * Creates and stores an empty list on first use, so the result is never null.
	 */
	private Collection<JMenuItem> getUserItems(Object requester) {
		Collection<JMenuItem> items = userItems.get(requester);
		if (items == null) {
			items = new ArrayList<JMenuItem>();
			userItems.put(requester, items);
		}
		
		return items;
	}
	
	private JMenu createMarginMenu() {
		Map<String, PaperLayout> layouts = RepositoryConfigurationDudemeister.instance().getPaperLayouts();
		final JMenu margins = new JMenu(langBundle.getString("margins"));
		
		toggleMarginAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (margin.getCurrentPaperLayout() == null) {
					// aktiviere das erste Layout
					PaperLayout value = layouts.entrySet().iterator().next().getValue();
					margin.setMargin(value);
				} else {
					margin.setEnabled(!margin.isEnabled());
				}
			}
		};
		toggleMarginAction.putValue(Action.NAME, langBundle.getString("ToolbarActions.toggleMargins"));
		toggleMarginAction.putValue("SwingSelectedKey", margin.isEnabled() ? true : null);
		margins.add(new JCheckBoxMenuItem(toggleMarginAction));
		
		if (layouts.size() > 1) {
			margins.addSeparator();
			
			PaperLayout defaultPaperLayout = margin.getCurrentPaperLayout();
			
			for (final Map.Entry<String, PaperLayout> paperLayoutEntry : layouts.entrySet()) {
				if (defaultPaperLayout == null) {
					defaultPaperLayout = paperLayoutEntry.getValue();
				}
				Action action = new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						putValue("SwingSelectedKey", true);
						if (margin.getCurrentPaperLayout() != paperLayoutEntry.getValue()) {
							margin.setMargin(paperLayoutEntry.getValue());
						} else {
							if (!margin.isEnabled()) {
								margin.setEnabled(true);
							}
						}
					}
				};
				action.putValue(Action.NAME, paperLayoutEntry.getKey());
				action.putValue("SwingSelectedKey", paperLayoutEntry.getValue() == defaultPaperLayout ? true : null);
				margins.add(new JCheckBoxMenuItem(action));
				
				marginSubActions.put(paperLayoutEntry.getValue(), action);
			}
		}
		
		return margins;		
	}
	
	public ShellAction getAction(ActionID actionID) {
		// Enum IDs are looked up by their constant name, the same key registerAction stores for
		// default actions.
		return actionMap.get(actionID.name());
	}
	
	public ShellAction getAction(String id) {
		return actionMap.get(id);
	}
	
	private Action asSwingAction(String id) {
		// Assumes the ID is registered and wraps a Swing action; every action created in this
		// class is a SwingActionWrapper.
		return ((SwingActionWrapper) getAction(id)).getAction();
	}
	
	private Action asSwingAction(ActionID id) {
		return ((SwingActionWrapper) getAction(id)).getAction();
	}
	

	
	private void createActions() {
		// Order matters: defaults first, then service actions, then externally set actions. A
		// later action with the same ID replaces the earlier one and rebinds its key stroke.
		for (ShellAction action : new DefaultShellActions(ExtensionFramework.getStore(), shell, binder, frame).createDefaultActions()) {
			registerAction(action);
		}
		
		createExportActions();
		createImportActions();
		createValidatorAction();

		for (ShellAction action : registeredActions) {
			registerAction(action);
		}
	}
	
	private void createImportActions() {
		for (ImportService svc : importServices) {
			KeyboardShortcut sc = null;
			// Only the import service class matched by name receives the IMPORT shortcut; the
			// others have none.
			if (svc.getClass().getName().equals("se.pelrabex.mt.imp.ImportServiceImpl")) {
				sc = KeyboardShortcut.IMPORT;
			}
			registerAction(createImportServiceAction(svc, sc));
		}		
	}

	private void createExportActions() {
		MTStore store = ExtensionFramework.getStore();
		MTUser currentUser = store.getCurrentUser();
		MTRepository currentRepository = store.getCurrentRepository();
		
		// Without a current user or repository, or without the export privilege for that
		// repository, no export action is registered.
		if (currentUser != null && currentRepository != null) {
			if (currentUser.hasPrivileges(currentRepository, MTUserHeader.RepositoryPrivilege.EXPORT_DATA)) {
				exportServices.forEach(svc -> {
					KeyboardShortcut sc = null;
					if (svc.getClass().getName().equals("se.pelrabex.mt.exp.ExportServiceImpl")) {
						sc = KeyboardShortcut.EXPORT;
					}
					registerAction(createExportServiceAction(svc, sc));
				});
			}
		}
	}
	
	private void createValidatorAction() {
		// With zero or several validators no action is registered.
		if (validatorServices.size() == 1) {
			registerAction(createValidateAction(validatorServices.iterator().next()));
		}
	}
	

	private void registerAction(ShellAction action) {
		// Replaces any action with the same ID, then binds its key stroke if it has one.
		actionMap.put(action.getID(), action);
		if (action.getKeyStroke() != null) {
			registerKeyStroke(action.getKeyStroke());
		}
	}
	
	private ShellAction createExportServiceAction(ExportService service, KeyboardShortcut shortcut) {
		ShellAction action = new SwingActionWrapper(service.getClass().getName(), new AbstractAction(service.getTitle()) {
			public void actionPerformed(ActionEvent e) {
				ExportConfig config = service.createConfig();
				service.showExportDialog(Application.getMainFrame(), config);
			}
		}, shortcut, new HiDpiIcon(URLS.createURL("icon:t24/box_out.png")));
		// Disabled under a demo license; the check is made once, when the action is created.
		action.setEnabled(!isDemoLicense());
		return action;
	}
	
	private ShellAction createImportServiceAction(ImportService service, KeyboardShortcut shortcut) {
		return new SwingActionWrapper(service.getClass().getName(), new AbstractAction(service.getTitle()) {
			public void actionPerformed(ActionEvent e) {
				ImportConfig config = service.createConfig();
				service.showImportDialog(Application.getMainFrame(), config);
			}
		}, shortcut, new HiDpiIcon(URLS.createURL("icon:t24/box_into.png")));
	}
	
	private ShellAction createValidateAction(ValidatorService service) {
		ShellAction action = new SwingActionWrapper(service.getClass().getName(), new AbstractAction(langBundle.getString("Validation")) {
			public void actionPerformed(ActionEvent e) {
				service.showValidator();
			}
		}, new HiDpiIcon(URLS.createURL("icon:t24/clipboard_checks.png")));
		
		MTWorkspace ws = ExtensionFramework.getStore().getCurrentWorkspace();
		
		// The enabled state is fixed at creation: true only when a workspace exists and is
		// unlocked.
		action.setEnabled(ws != null && !ws.isLocked());
		
		return action;
	}	
	
	/**
	 * Binds on the root pane with WHEN_IN_FOCUSED_WINDOW, so the stroke fires wherever focus is in
	 * the frame. The key string links the input map to the action map.
	 */
	private void registerKeyStroke(KeyStroke ks) {
		if (frame != null) {
			frame.getRootPane().getActionMap().put(ks.toString(), new KeyStrokeAction(ks));
			frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, ks.toString());
		}
		
		// update the accelerator key of the menu items bound to this key stroke
		for (ShellAction action : actionMap.values()) {
			if (action instanceof SwingActionWrapper) {
				if (ks.equals(action.getKeyStroke())) {
					((SwingActionWrapper) action).getAction().putValue(Action.ACCELERATOR_KEY, ks);
				}
			}
		}
	}	
	
	/**
	 * Runs one action per key press: the first runnable match found in actionMap. Iteration order
	 * of the HashMap decides which one when several share the stroke.
	 */
	private class KeyStrokeAction extends AbstractAction {
		private KeyStroke ks;
		
		public KeyStrokeAction(KeyStroke ks) {
			this.ks = ks;
		}
		
		public void actionPerformed(ActionEvent e) {
			for (ShellAction action : actionMap.values()) {
				if (ks.equals(action.getKeyStroke())) {
					if (action.isRunnable()) {
						action.run();
						// Stops after the first runnable match; a match that is not runnable is
						// skipped and the search continues.
						break;
					}
				}
			}
			
		}
	}
	
	private boolean isDemoLicense() {
		// Queried on every call, so a license change takes effect the next time this runs.
		Activation activation = ExtensionFramework.getService(Activation.class);
		return activation.isDemoLicense();
	}
	
	private BinderAdapter binderAdapter = new BinderAdapter() {
		public void pageSelected(BinderEvent evt) {
			// On each page selection, image export is enabled only for model pages and outside a
			// demo license.
			boolean isModel = evt.getPage().getContent() instanceof MTModelHeader;
			getAction(ActionID.EXPORT_TO_IMAGE).setEnabled(isModel && !isDemoLicense());
		}		
	};
}
