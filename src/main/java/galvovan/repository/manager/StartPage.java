/*
 * Builds the home screen of the repository manager: a header with the application version and the
 * activated user, a middle area with recently opened repositories, help links and news feeds, and
 * a footer with a clickable logo. The constructor builds the three bands and wraps them in a
 * scroll pane. News feeds and the saved repository list are read on SwingWorker background threads
 * and merged into the layout on the event thread when they finish. The recent list is kept current
 * by store events and by the owning manager's remove and rename calls. It is saved to application
 * properties when dispose is called.
 */
package galvovan.repository.manager;

import galvovan.AppDocuments;
import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.ShortcutsDialog;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.mt.gui.SupportDialog;
import se.pelrabex.mt.shell.binder.RSSPanel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.Version;
import se.pelrabex.mt.ui.UIColumnPanel;
import se.pelrabex.mt.ui.UIUtil;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class StartPage extends JComponent {

    /**
     * Shared by every instance and read once, when the class loads; all visible strings and
     * several link targets come from this bundle.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Horizontal padding in pixels used by the top, center and bottom bands; the top and bottom
     * bands add 30 more so their content lines up inside the columns.
     */
    private static final int LEFT_RIGHT_INSET = 40;
    private final RepositoryManager manager;
    /**
     * Set during construction by createCenterPanel, so dispose and the rename and remove delegates
     * can rely on it once the constructor has returned.
     */
    private RecentRepositoriesPanel recentRepositories;

    public StartPage(RepositoryManager manager) {
        this.manager = manager;
        setLayout(new BorderLayout());
        
        JPanel pnl = new JPanel(new BorderLayout());        
        pnl.setBackground(Color.WHITE);
        pnl.setLayout(new BorderLayout());
        pnl.add(createTopPanel(), BorderLayout.NORTH);
        pnl.add(createCenterPanel(), BorderLayout.CENTER);
        pnl.add(createBottomPanel(), BorderLayout.SOUTH);
        
        // Both scrollbars appear only when the window is smaller than the content's preferred
        // size; the unit increment of 20 makes wheel scrolling move in useful steps.
        JScrollPane sp = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setBorder(null);
        sp.getVerticalScrollBar().setUnitIncrement(20);
        sp.getHorizontalScrollBar().setUnitIncrement(20);        
        sp.setViewportView(pnl);
        
        add(sp, BorderLayout.CENTER);
    }

    public String getTitle() {
        return "";
    }

    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/home.png"));
    }

    /**
     * Must be called when the page goes away so the recent list stops listening to the store and
     * its current contents are written to application properties.
     */
    public void dispose() {
        recentRepositories.dispose();
    }

    /**
     * Fills the whole area with white instead of delegating to the superclass, so the page
     * background stays white whatever the look and feel paints.
     */
    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    public void repositoryRemoved(Server source, String name) {
        recentRepositories.repositoryRemoved(source, name);
    }

    public void repositoryRenamed(Server source, String oldName, String newName) {
        recentRepositories.repositoryRenamed(source, oldName, newName);
    }

    /**
     * Resolves a name under the "icon:t24/" URL scheme; if that scheme cannot be turned into a
     * URL, the MalformedURLException is caught and the item is shown without an icon.
     */
    private Icon getIcon(String name) {
        try {
            return new HiDpiIcon(new URL("icon:t24/" + name));
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    /**
     * Header band: the cube image on the left and, to its right, a stacked title line and a user
     * line.
     */
    private JPanel createTopPanel() {
        Icon cube = new HiDpiIcon(getClass().getResource("/images/2c8_cube.png"));
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(0,LEFT_RIGHT_INSET+30,0,LEFT_RIGHT_INSET));
        panel.setOpaque(false);
        JPanel cubePanel = new JPanel(new BorderLayout());
        cubePanel.setOpaque(false);
        JLabel cubeLabel = new JLabel(cube);
        cubePanel.add(cubeLabel);
        panel.add(cubePanel, BorderLayout.WEST);

        JPanel right = new JPanel(new VerticalLayout());
        right.setBorder(BorderFactory.createEmptyBorder(35, 15, 0, 0));
        right.setOpaque(false);

        // Application name
        Version v = Application.getVersion();
        // Only major and minor are shown, so a version 5.2.3 appears as "5.2".
        String version = v.getMajor() + "." + v.getMinor();

        JLabel title = new JLabel("2c8 Modeling Tool " + version);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 30f));
        title.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        right.add(title);

        Activation activation = ExtensionFramework.getService(Activation.class);
        // Produces text of the form "First Last, Company" from the activation service.
        String loggedInString = activation.getFirstName() + " "
                + activation.getLastName() + ", " + activation.getCompany();
        JLabel user = new JLabel(loggedInString);
        user.setFont(user.getFont().deriveFont(16f));
        right.add(user);

        panel.add(right, BorderLayout.CENTER);

        panel.setOpaque(false);
        // The width of 1 has no effect because BorderLayout stretches NORTH to full width; only
        // the height, the image height plus 30, takes effect.
        panel.setPreferredSize(new Dimension(1, cube.getIconHeight() + 30));
        return panel;
    }

    /**
     * Two-column grid whose left cell holds the recent repositories above the help links and whose
     * right cell is filled later with news feeds.
     */
    private JComponent createCenterPanel() {
        // With one row fixed, GridLayout takes its column count from the number of children, so
        // the left panel spans the full width until the feed column is added.
        JPanel panel = new JPanel(new GridLayout(1, 2));
        panel.setOpaque(false);
        panel.setPreferredSize(new Dimension(1, 400));

        JPanel left = new JPanel(new BorderLayout());
        left.setOpaque(false);
        left.add(recentRepositories = new RecentRepositoriesPanel(), BorderLayout.CENTER);

        JComponent helpPanel = createHelpPanel();
        helpPanel.setPreferredSize(new Dimension(1, 200));
        left.add(helpPanel, BorderLayout.SOUTH);

        panel.add(left);

        // Runs asynchronously; this method returns before any feed is added to the panel.
        loadRSSPanels(panel);
        panel.setBorder(BorderFactory.createEmptyBorder(0, LEFT_RIGHT_INSET, 0, LEFT_RIGHT_INSET));
        return panel;
    }

    /**
     * The background step collects pairs of display title and feed URL. The first pair is always
     * the bundle's news feed, followed by one pair per feed URL from the activation service, each
     * titled with the company name. An IOException while reading those URLs is logged and only the
     * news feed is kept.
     */
    private void loadRSSPanels(JPanel container) {
        new SwingWorker<List<Map.Entry<String, String>>, Void>() {
            @Override
            protected List<Map.Entry<String, String>> doInBackground() throws Exception {
                List<Map.Entry<String, String>> feeds = new ArrayList<>();
                feeds.add(new AbstractMap.SimpleEntry<>(langBundle.getString("StartPage.news"), 
                        langBundle.getString("StartPage.rss")));
                Activation activation = ExtensionFramework.getService(Activation.class);
                try {
                    for (URL url : activation.getRssFeeds())
                        feeds.add(new AbstractMap.SimpleEntry<>(activation.getCompany(), 
                                url.toExternalForm()));
                } catch (IOException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, 
                            null, ex);
                }
                return feeds;
            }

            @Override
            protected void done() {
                try {
                    // One grid row per feed, so the news feed plus two company feeds gives three
                    // equal rows; get() returns the same finished result each time it is called
                    // here.
                    JPanel feedsPanel = new JPanel(new GridLayout(get().size(), 1));
                    feedsPanel.setOpaque(false);
                    for (Map.Entry<String, String> entry : get()) {
                        feedsPanel.add(new RSSUIColumnPanel(entry.getKey(), entry.getValue()));
                    }
                    container.add(feedsPanel);
                    // Needed because the component is added after the panel was laid out; without
                    // revalidate the new column would not show until some other layout pass.
                    container.revalidate();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, 
                            null, ex);
                }
            }

        }.execute();
    }

    private JComponent createHelpPanel() {
        UIColumnPanel panel = new UIColumnPanel(langBundle.getString("StartPage.helpAndSupport"));
        final Action openAction = AppDocuments.getOpenDocAction(AppDocuments.AppDocType.USER_GUIDE);
        panel.addAction(new AbstractAction(langBundle.getString("StartPage.usersGuide")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Forwards to the shared user-guide action with a fresh event whose source is this
                // wrapper action.
                openAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
            }
        }, getIcon("question.png"));
        
        panel.addAction(new AbstractAction(langBundle.getString("StartPage.movies")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The tutorial link target is read from the language bundle, so each language
                    // can point to its own page; a bad URI or a browser failure is only logged.
                    Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.movieURL")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, 
                            null, t);
                }
            }
        }, getIcon("movie.png"));
        
        panel.addAction(new AbstractAction(langBundle.getString("StartPage.shortcuts")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The manager window is the dialog's owner, and the dialog is centered over it.
                ShortcutsDialog dialog = new ShortcutsDialog(manager, true);
                dialog.setLocationRelativeTo(manager);
                dialog.setVisible(true);
            }
        }, getIcon("keyboard_key_a.png"));
        
        panel.addAction(new AbstractAction(langBundle.getString("StartPage.support")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new support dialog is created on every click, sized with pack before it is
                // centered on the manager window.
                SupportDialog support = new SupportDialog(manager, false, langBundle);
                support.pack();
                support.setLocationRelativeTo(manager);
                support.setVisible(true);
            }
        }, getIcon("user_message.png"));
        
        return panel;
    }

    private JComponent createBottomPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        
        panel.setBorder(BorderFactory.createEmptyBorder(0,LEFT_RIGHT_INSET+30,20,LEFT_RIGHT_INSET+30));
        panel.setOpaque(false);
        JLabel copyRight = new JLabel("\u00a9Acme Modeling Company");
        copyRight.setVerticalAlignment(SwingConstants.BOTTOM);
        copyRight.setHorizontalAlignment(SwingConstants.LEFT);
        panel.add(copyRight, BorderLayout.CENTER);
        JLabel logoLabel = new JLabel(new HiDpiIcon(getClass().getResource("/images/start-page-logo.png")));
        logoLabel.setVerticalAlignment(SwingConstants.CENTER);
        logoLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        panel.add(logoLabel, BorderLayout.EAST);
        // The hand cursor is the only visual hint that the logo is clickable.
        logoLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        logoLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(langBundle.getString("StartPage.2c8home")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, 
                            null, t);
                }
            }            
        });
        // As in the header, only the height of 120 counts in the SOUTH position.
        panel.setPreferredSize(new Dimension(1, 120));
        return panel;
    }

    /**
     * Recent repositories are kept as two parallel lists, where index i pairs a source with a
     * repository title and index 0 is the most recently opened entry. uniqueNames holds source
     * plus title joined without a separator and is used to reject duplicates. Every change to the
     * lists is followed by rebuildContent so the shown items match.
     */
    private class RecentRepositoriesPanel extends UIColumnPanel 
            implements MTRepositoryStateListener {

        /**
         * At most three entries are kept, both when loading from properties and when new
         * repositories are opened.
         */
        private final int MAX_COUNT = 3;
        private final MTStore store;
        private final List<String> sources = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        private final Set<String> uniqueNames = new HashSet<>();

        public RecentRepositoriesPanel() {
            super(langBundle.getString("StartPage.recentRepositories"));
            this.store = ExtensionFramework.getStore();
            store.addRepositoryStateListener(this);
            rebuildFromProperties();
        }

        /**
         * Adds a settings action that empties all three collections and redraws; the cleared list
         * reaches the properties only at the next dispose.
         */
        @Override
        protected List<Action> getSettingsActions() {
            return Arrays.asList(
                    new AbstractAction(langBundle.getString("StartPage.clearList"), 
                            new HiDpiIcon(URLS.createURL("icon:t24/garbage_can.png"))) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    sources.clear();
                    names.clear();
                    uniqueNames.clear();
                    rebuildContent();
                    repaint();
                }
            });
        }

        /**
         * Store callback when a repository is opened.
         */
        @Override
        public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
            // Don't store the lite repository
            if ("lite".equals(repository.getUUID())) {
                return;
            }

            // A null source means the connection is not server based, and sourceString turns it
            // into "[local]".
            Server source = null;
            MTRepositoryConnection conn = store.getRepositoryConnection();
            if (conn instanceof MTServerRepositoryConnection) {
                source = ((MTServerRepositoryConnection) conn).getServerConnection().getServer();
            }

            String sourceName = sourceString(source);
            String uniqueName = sourceName + repository.getTitle();
            // An entry already in the list is left where it is rather than moved to the front.
            if (uniqueNames.contains(uniqueName)) {
                return;
            }
            uniqueNames.add(uniqueName);

            // New entries go to the front; with three entries already present, adding a fourth
            // drops the last one, the oldest, and its key in uniqueNames.
            sources.add(0, sourceName);
            names.add(0, repository.getTitle());
            if (names.size() > MAX_COUNT) { // Remove oldest
                sourceName = sources.remove(sources.size() - 1);
                String name = names.remove(names.size() - 1);
                uniqueNames.remove(sourceName + name);
            }
            rebuildContent();
        }

        @Override
        public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
        }


        /**
         * Removes only the first entry whose source and title both match, then redraws; if nothing
         * matches, nothing changes and no redraw happens.
         */
        public void repositoryRemoved(Server source, String name) {
            for (int i = 0; i < sources.size(); i++) {
                String sourceName = sourceString(source);
                if (sourceName.equals(sources.get(i)) && name.equals(names.get(i))) {
                    sources.remove(i);
                    names.remove(i);
                    uniqueNames.remove(sourceName + name);
                    rebuildContent();
                    break;
                }
            }
        }

        /**
         * Renames the first matching entry in place, keeping its position, and swaps its key in
         * uniqueNames so duplicate checks use the new title.
         */
        public void repositoryRenamed(Server source, String oldName, String newName) {
            for (int i = 0; i < sources.size(); i++) {
                String sourceName = sourceString(source);
                if (sourceName.equals(sources.get(i)) && oldName.equals(names.get(i))) {
                    names.set(i, newName);
                    uniqueNames.remove(sourceName + oldName);
                    uniqueNames.add(sourceName + newName);
                    rebuildContent();
                    break;
                }
            }
        }

        /**
         * Unregisters from the store and saves the list to application properties.
         */
        public void dispose() {
            store.removeRepositoryStateListener(this);

            // Store properties
            StringBuilder sb = new StringBuilder();
            // Each entry is written as source;name# in list order, so [local]/Sales followed by
            // srvA/Docs becomes "[local];Sales#srvA;Docs#"; an empty list saves an empty string.
            for (int i = 0; i < names.size(); i++)
                sb.append(sources.get(i)).append(";").append(names.get(i)).append("#");
            ApplicationProperties.setProperty("recentRepositories", sb.toString());
            ApplicationProperties.storeProperties();
        }

        /**
         * "[local]" is the marker for repositories with no server; rebuildContent compares against
         * the same text.
         */
        private String sourceString(Server server) {
            return (server == null ? "[local]" : server.getName());
        }

        /**
         * Reads the saved list off the event thread and installs it on the event thread.
         */
        private void rebuildFromProperties() {
            new SwingWorker<List<? extends List<String>>, Void>() {

                @Override
                protected List<? extends List<String>> doInBackground() throws Exception {
                    // Index 0 receives sources and index 1 names, in the same order as they were
                    // saved.
                    List<? extends List<String>> result = Arrays.asList(
                            new ArrayList<String>(), new ArrayList<String>());
                    String s = ApplicationProperties.getProperty("recentRepositories");
                    if (s != null)
                        for (String s1 : s.split("#")) {
                            if (!s1.isEmpty() && result.get(0).size() < MAX_COUNT) {
                                // The first field is taken as the source and the second as the
                                // title.
                                String[] parts = s1.split(";");
                                result.get(0).add(parts[0]);
                                result.get(1).add(parts[1]);
                            }
                        }
                    return result;
                }

                @Override
                protected void done() {
                    try {
                        // The current contents are replaced, not merged, by the loaded entries,
                        // and uniqueNames is rebuilt from them with the same source plus title
                        // keys.
                        sources.clear();
                        names.clear();
                        uniqueNames.clear();
                        List<? extends List<String>> result = get();
                        sources.addAll(result.get(0));
                        names.addAll(result.get(1));
                        for (int i = 0; i < sources.size(); i++)
                            uniqueNames.add(sources.get(i)+names.get(i));                            
                    } catch (InterruptedException | ExecutionException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, 
                                null, ex);
                    } finally {
                        // Runs even when loading fails, so the panel at least shows its create
                        // item.
                        rebuildContent();
                    }
                }
                
            }.execute();
        }

        /**
         * Redraws the whole column: the create-repository action first, a separator, then one item
         * per entry from newest to oldest.
         */
        private void rebuildContent() {
            removeAllContent();
            // Add "new" item
            addAction(new AbstractAction(langBundle.getString("StartPage.createRepository")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The clicked component is passed on so the source menu can be placed near it
                    // when no mouse position is available.
                    createNewRepository((JComponent) e.getSource());
                }
            }, getIcon("object_cube_add.png"));

            addContent(new JSeparator(SwingConstants.HORIZONTAL));
            for (int i = 0; i < names.size(); i++) {
                final String source = sources.get(i);
                final String repositoryName = names.get(i);
                String name = repositoryName;
                // Local repositories show the title alone; server repositories show "title @
                // server", for example "Docs @ srvA".
                if (!"[local]".equals(source)) {
                    name = name + " @ " + source;
                }

                Action action = new AbstractAction(name) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The manager receives the stored source text ("[local]" or a server name)
                        // and the title.
                        manager.openRepository(source, repositoryName);
                    }
                };
                
                action.putValue(Action.SMALL_ICON, getIcon("object_cube.png"));
                addAction(action);
            }
            revalidate();
        }

        /**
         * A single repository source view creates the repository directly. Several views open a
         * popup menu with one item per view, and an empty view list does nothing.
         */
        private void createNewRepository(JComponent source) {
            List<RepositorySourceView> views = manager.getViews();
            if (views.size() == 1) {
                manager.createRepository(views.get(0));
            } else if (views.size() > 1) {
                JPopupMenu menu = new JPopupMenu();
                for (final RepositorySourceView view : views) {
                    menu.add(new AbstractAction(view.getTitle()) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            manager.createRepository(view);
                        }
                    });
                }
                // The menu opens at the mouse position within this panel; if that is not
                // available, it opens at the clicked component's top-left corner, converted into
                // this panel's coordinates.
                Point p = UIUtil.getMousePosition(this);
                if (p == null) {
                    p = SwingUtilities.convertPoint(source, 0, 0, this);
                }
                menu.show(this, p.x, p.y);
            }
        }
    }

    /**
     * A titled column showing one feed in a vertical scroll pane that never scrolls horizontally.
     */
    private class RSSUIColumnPanel extends UIColumnPanel {

        public RSSUIColumnPanel(String title, String feed) {
            super(title);
            
            content.setLayout(new BorderLayout());
            JScrollPane sp = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            // The callback passed to RSSPanel puts the vertical scrollbar back at the top.
            RSSPanel rss = new RSSPanel(() -> sp.getVerticalScrollBar().setValue(0));
            sp.getVerticalScrollBar().setUnitIncrement(20);
            sp.setBorder(null);
            sp.setViewportView(rss);
            sp.getViewport().setBackground(Color.WHITE);
            addContent(sp);
            
            try {
                // Loading is asynchronous. After a successful load the view scrolls back to its
                // top-left corner, and a failed load leaves the scroll position unchanged.
                CompletableFuture<Void> future = rss.load(new URL(feed));
                future.whenComplete((result, err) -> {
                    if (err == null)                    
                        sp.scrollRectToVisible(new Rectangle(0,0,10,10));
                });
            } catch (MalformedURLException e) {                
            }
        }
    }
}
