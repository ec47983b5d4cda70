package galvovan.gui;

import galvovan.ApplicationProperties;
import galvovan.gui.objectinfo.ObjectInfoManager;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderAdapter;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.mt.osgi.ModelingFrame;
import se.pelrabex.mt.shell.DefaultShellActions.MenuID;
import se.pelrabex.mt.shell.ShellActions;
import se.pelrabex.mt.shell.binder.BinderImpl;
import se.pelrabex.mt.ui.UIHyperlinkLabel;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * The main window of an open workspace. The binder with the open pages takes
 * the middle; beside it are the side panes (the properties tab and the
 * installed sidebars), above it the navigation bar with the pages visited
 * last, below it the status bar. The menu bar is installed by
 * {@link ShellActions}. The window size is kept in the application
 * properties.
 */
public class MainFrame extends JFrame implements ModelingFrame {

    private static final Logger LOG = Logger.getLogger(MainFrame.class.getName());

    private static final String WIDTH_PROPERTY = "mainFrame.width";
    private static final String HEIGHT_PROPERTY = "mainFrame.height";
    private static final String MAXIMIZED_PROPERTY = "mainFrame.maximized";
    private static final int DEFAULT_WIDTH = 1280;
    private static final int DEFAULT_HEIGHT = 800;

    /** How many pages the navigation bar remembers. */
    private static final int NAVIGATION_SIZE = 8;

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final ShellActions actions;

    private final JPanel binderArea = new JPanel(new BorderLayout());
    private final JTabbedPane sidePanes = new JTabbedPane(JTabbedPane.BOTTOM);
    private final JPanel navigationBar = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 2));
    private final StatusBar statusBar = new StatusBar();

    private final List<Page> navigation = new ArrayList<>();
    private final Map<String, Component> sidebars = new LinkedHashMap<>();

    private BinderImpl binder;
    private Component propertiesTab;
    private boolean sidePanesShown = true;

    private final BinderAdapter navigationListener = new BinderAdapter() {
        @Override
        public void pageSelected(BinderEvent evt) {
            if (evt.getPage() != null) {
                navigation.remove(evt.getPage());
                navigation.add(evt.getPage());
                if (navigation.size() > NAVIGATION_SIZE) {
                    navigation.remove(0);
                }
                updateNavigationBar();
            }
        }

        @Override
        public void pageClosed(BinderEvent evt) {
            if (navigation.remove(evt.getPage())) {
                updateNavigationBar();
            }
        }
    };

    /**
     * @param actions the actions of the shell; the view menu gets an item
     *                that shows and hides the side panes
     */
    public MainFrame(ShellActions actions) {
        this.actions = actions;

        navigationBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIColorScheme.PELRABEX_BORDER_COLOR));
        navigationBar.setVisible(false);

        sidePanes.setVisible(false);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, binderArea, sidePanes);
        split.setResizeWeight(1.0);
        split.setBorder(null);

        Container content = getContentPane();
        content.setLayout(new BorderLayout());
        content.add(navigationBar, BorderLayout.NORTH);
        content.add(split, BorderLayout.CENTER);
        content.add(statusBar, BorderLayout.SOUTH);

        restoreWindowSize();
    }

    @Override
    public void setBinder(BinderImpl binder) {
        if (this.binder != null) {
            this.binder.removeBinderListener(navigationListener);
            binderArea.remove(this.binder);
        }
        this.binder = binder;
        binderArea.add(binder, BorderLayout.CENTER);
        binder.addBinderListener(navigationListener);
        binderArea.revalidate();
        binderArea.repaint();
    }

    /**
     * @return the binder holding the open pages
     */
    public Binder getBinder() {
        return binder;
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }

    /**
     * Sets the window icon and the smallest sensible window size.
     */
    public void initAppearance() {
        URL logo = MainFrame.class.getResource("/images/logo_5.png");
        if (logo != null) {
            setIconImage(new ImageIcon(logo).getImage());
        }
        setMinimumSize(new Dimension(640, 480));
    }

    /**
     * Shows the object information as the first side pane, and adds the item
     * that shows and hides the side panes to the view menu. The menu item has
     * to be added again for every menu bar the shell actions build.
     */
    public void installPropertiesTab() {
        if (propertiesTab == null) {
            propertiesTab = ObjectInfoManager.instance().getComponent();
            sidePanes.insertTab(langBundle.getString("MainFrame.properties"), null, propertiesTab, null, 0);
            sidePanes.setSelectedIndex(0);
            updateSidePanes();
        }

        JCheckBoxMenuItem item = new JCheckBoxMenuItem(new AbstractAction(langBundle.getString("MainFrame.sidePanes")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                sidePanesShown = ((JCheckBoxMenuItem) e.getSource()).isSelected();
                updateSidePanes();
            }
        });
        item.setSelected(sidePanesShown);
        actions.removeMenuItems(this);
        actions.addMenuItem(this, MenuID.VIEW, item);
    }

    /**
     * Installs the sidebar services that are registered already; later ones
     * are installed as they come.
     */
    public void initializeSidebars() {
        for (Sidebar sidebar : ExtensionFramework.getServices(Sidebar.class)) {
            if (!sidebars.containsKey(sidebar.getID())) {
                installSidebar(sidebar);
            }
        }
    }

    /**
     * Shows a sidebar as a side pane, replacing one with the same id. Only
     * sidebars that are components can be shown; the tab title is the
     * component's name, or the sidebar id if it has none.
     */
    public void installSidebar(Sidebar sidebar) {
        if (!(sidebar instanceof Component)) {
            LOG.log(Level.WARNING, "The sidebar {0} is not a component and cannot be shown", sidebar.getID());
            return;
        }
        uninstallSidebar(sidebar.getID());
        Component component = (Component) sidebar;
        sidebars.put(sidebar.getID(), component);
        sidePanes.addTab(component.getName() != null ? component.getName() : sidebar.getID(), component);
        updateSidePanes();
    }

    /**
     * Removes the side pane of a sidebar, if it is shown.
     *
     * @param id the id of the sidebar
     */
    public void uninstallSidebar(String id) {
        Component component = sidebars.remove(id);
        if (component != null) {
            sidePanes.remove(component);
            updateSidePanes();
        }
    }

    public void setGlassPaneVisible(boolean visible) {
        getGlassPane().setVisible(visible);
    }

    /**
     * Stores the window size, or that the window is maximized, in the
     * application properties; a new main window opens with it.
     */
    public void storeWindowSize() {
        boolean maximized = (getExtendedState() & MAXIMIZED_BOTH) == MAXIMIZED_BOTH;
        ApplicationProperties.setBoolean(MAXIMIZED_PROPERTY, maximized);
        if (!maximized) {
            ApplicationProperties.setProperty(WIDTH_PROPERTY, Integer.toString(getWidth()));
            ApplicationProperties.setProperty(HEIGHT_PROPERTY, Integer.toString(getHeight()));
        }
    }

    /**
     * Forgets the pages visited last.
     */
    public void clearNavigationBar() {
        navigation.clear();
        updateNavigationBar();
    }

    private void restoreWindowSize() {
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        int width = Math.min(readInt(WIDTH_PROPERTY, DEFAULT_WIDTH), screen.width);
        int height = Math.min(readInt(HEIGHT_PROPERTY, DEFAULT_HEIGHT), screen.height);
        setSize(width, height);
        if (ApplicationProperties.getBoolean(MAXIMIZED_PROPERTY, false)) {
            setExtendedState(MAXIMIZED_BOTH);
        }
    }

    private static int readInt(String key, int def) {
        String value = ApplicationProperties.getProperty(key);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException ex) {
                LOG.log(Level.WARNING, "Ignoring the invalid window size {0}={1}", new Object[]{key, value});
            }
        }
        return def;
    }

    private void updateSidePanes() {
        sidePanes.setVisible(sidePanesShown && sidePanes.getTabCount() > 0);
        sidePanes.getParent().revalidate();
    }

    /**
     * Shows the visited pages, oldest first; each but the current one is a
     * link that selects its page again.
     */
    private void updateNavigationBar() {
        navigationBar.removeAll();
        for (int i = 0; i < navigation.size(); i++) {
            Page page = navigation.get(i);
            String title = page.getTitle() == null || page.getTitle().isEmpty()
                    ? langBundle.getString("Untitled") : page.getTitle();
            if (i > 0) {
                navigationBar.add(new JLabel("\u203A"));
            }
            if (i == navigation.size() - 1) {
                JLabel current = new JLabel(title);
                current.setFont(current.getFont().deriveFont(Font.BOLD));
                navigationBar.add(current);
            } else {
                UIHyperlinkLabel link = new UIHyperlinkLabel(title);
                link.setAction(new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        binder.openPage(page);
                    }
                });
                navigationBar.add(link);
            }
        }
        navigationBar.setVisible(!navigation.isEmpty());
        navigationBar.revalidate();
        navigationBar.repaint();
    }
}
