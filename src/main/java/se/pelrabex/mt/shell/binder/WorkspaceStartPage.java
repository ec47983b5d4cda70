/*
 * Builds the start page that the shell shows as a page in its binder. A header shows the
 * application version, the logged-in user with the activation's company, and the current
 * repository. Below it is a scrollable MigLayout grid of dashboard panels. For a local store the
 * grid holds get-started actions, help links, recent models, recent publications and news feeds.
 * For a server store it holds four workflow lists of the current user's models instead of the
 * action panels, next to the same recent and feed panels. Slow lookups run through WorkChain
 * chains, where make produces a value and send hands it (and any error) to a callback that fills
 * Swing components. Store listeners added in the constructor rebuild the workflow lists on
 * revision or role changes, and dispose removes those three listeners again.
 */
package se.pelrabex.mt.shell.binder;

import galvovan.AppDocuments;
import galvovan.Application;
import galvovan.language.Babel;
import galvovan.publish.RecentPublications;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.event.WorkflowRoleListener;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.BinderEvent;
import se.pelrabex.extensions.ui.BinderListener;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.shell.DefaultShellActions;
import se.pelrabex.mt.shell.ShellActions;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.Version;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.tools.graphics.GraphicsUtil;
import se.pelrabex.mt.ui.UIHyperlinkLabel;
import se.pelrabex.mt.ui.dashboard.UIDashboardPanel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A binder page that can always close, is always saved, and offers no save work. Its content is a
 * fixed string rather than a model header.
 */
public class WorkspaceStartPage extends JComponent implements Page {

    /**
     * Loaded once when the class initialises. Every visible text is then looked up by key, so a
     * missing key throws MissingResourceException while the page is being built.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private static final int LEFT_RIGHT_INSET = 40;
    /**
     * Minimum and preferred height, in pixels, of each of the four rows in the server grid. With
     * the gaps, the grid is therefore at least 4 × 100 + 3 × 15 = 445 px tall before it starts to
     * scroll.
     */
    private static final int PREF_DASHBOARD_PANEL_HEIGHT = 100;
    /**
     * Used both as the MigLayout cell gap and as the amount subtracted from each column's
     * percentage width. This leaves room for the gaps, so three columns of 33% - 15px plus two
     * gaps fit the width.
     */
    private static final int GAP_SIZE = 15;
    private final ShellActions shellActions;
    private final Binder binder;
    /**
     * Assigned inline while the center panel is built. The publications property listener
     * dereferences it, so that listener must only be registered after createCenterPanel has run.
     */
    private RecentPublicationsPanel recentPublications;
    /**
     * Set by the RecentModelsPanel constructor itself rather than here. setLanguage relies on one
     * having been built, which both center layouts do.
     */
    private RecentModelsPanel recentModels;
    private PropertyChangeListener publicationsListener;
    /**
     * The four workflow panels are created in every mode, because the listeners and refresh
     * reference them. Only the server layout actually adds them to the grid.
     */
    private final UIDashboardPanel inProgress;
    private final UIDashboardPanel maintainedByMe;
    private final UIDashboardPanel forApproval;
    private final UIDashboardPanel approvedByMe;
    /**
     * Any revision change, creation or lock in the store rebuilds all four workflow lists. The
     * refresh is posted to the Swing event queue because it replaces components.
     */
    private final MTModelStoreListener revisionListener
            = new MTModelStoreAdapter() {

                // The model, workspace and repository arguments are ignored, so every event
                // triggers a full refresh regardless of which model changed.
                public void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repo) {
                    SwingUtilities.invokeLater(()
                            -> refresh(getStore(),
                                    inProgress, maintainedByMe,
                                    forApproval, approvedByMe));
                }

                public void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repo) {
                    SwingUtilities.invokeLater(()
                            -> refresh(getStore(),
                                    inProgress, maintainedByMe,
                                    forApproval, approvedByMe));
                }

                public void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repo) {
                    SwingUtilities.invokeLater(()
                            -> refresh(getStore(),
                                    inProgress, maintainedByMe,
                                    forApproval, approvedByMe));
                }

            };
    /**
     * Assigned in the constructor after the four panel fields, so the lambda only ever reads
     * panels that are already set.
     */
    private final WorkflowRoleListener workflowRoleListener;

    /**
     * The steps run in a fixed order: the workflow panels, then the role listener, then the header
     * and the center grid. The store listeners are registered last, once the panels and
     * recentPublications they touch exist.
     */
    public WorkspaceStartPage(ShellActions shellActions, Binder binder) {
        this.shellActions = shellActions;
        this.binder = binder;
        setLayout(new BorderLayout());

        inProgress = createInProgressPanel();
        forApproval = createForApprovalPanel();
        maintainedByMe = createMaintainedByMePanel();
        approvedByMe = createApprovedByMePanel();
        // A zero preferred size keeps the panels' contents from widening or heightening grid
        // cells. Their size then comes from the MigLayout column and row constraints alone.
        inProgress.setPreferredSize(new Dimension(0, 0));
        forApproval.setPreferredSize(new Dimension(0, 0));
        maintainedByMe.setPreferredSize(new Dimension(0, 0));
        approvedByMe.setPreferredSize(new Dimension(0, 0));
        workflowRoleListener = (workspace, role)
                -> SwingUtilities.invokeLater(()
                        -> refresh(getStore(),
                                inProgress, maintainedByMe,
                                forApproval, approvedByMe));

        JPanel pnl = new JPanel(new BorderLayout());
        pnl.setBackground(Color.WHITE);
        pnl.setLayout(new BorderLayout());
        pnl.add(createTopPanel(), BorderLayout.NORTH);
        // getStore returns null when the extension framework is not started, so the page can only
        // be constructed after start. Without that, this call throws NullPointerException.
        if (getStore().isLocal()) {
            pnl.add(createCenterPanel(true), BorderLayout.CENTER);
        } else {
            pnl.add(createCenterPanel(false), BorderLayout.CENTER);
        }
        add(pnl, BorderLayout.CENTER);

        // Whenever the connection's "recentPublications" property changes, the publications panel
        // reloads its list.
        publicationsListener = (PropertyChangeEvent evt)
                -> recentPublications.rebuildFromProperties();
        getStore().getRepositoryConnection().
                addPropertyChangeListener("recentPublications",
                        publicationsListener);

        getStore().getModelStore().addMTModelStoreListener(revisionListener);
        getStore().getModelStore().addWorkflowRoleListener(workflowRoleListener);
    }

    /**
     * A constant tag by which the shell can tell this page apart from model pages.
     */
    @Override
    public Optional getTag() {
        return Optional.of("start-page");
    }

    @Override
    public boolean canClose() {
        return true;
    }

    /**
     * Always declines the handler by returning false, since the page shows no model that remote
     * changes could affect.
     */
    public boolean setRemoteChangeHandler(MTRemoteChangeHandler handler) {
        return false;
    }

    /**
     * Removes exactly the three listeners the constructor added. RecentModelsPanel removes its own
     * repository and binder listeners in repositoryClosing.
     */
    @Override
    public void dispose() {
        getStore().getRepositoryConnection().
                removePropertyChangeListener("recentPublications",
                        publicationsListener);
        getStore().getModelStore().removeMTModelStoreListener(revisionListener);
        getStore().getModelStore().removeWorkflowRoleListener(workflowRoleListener);
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public boolean isSaved() {
        return true;
    }

    /**
     * Returns null, which matches isSaved always being true: there is nothing to write.
     */
    @Override
    public Callable getSaveCallable() {
        return null;
    }

    @Override
    public String getTitle() {
        return langBundle.getString("WorkspaceStartPage.title");
    }

    /**
     * Sizes of 24 or more get the 24-pixel home icon, and anything smaller gets the 16-pixel one.
     * For example, a request for 20 returns the t16 icon.
     */
    @Override
    public Icon getIcon(int dimension) {
        if (dimension >= 24) {
            return new HiDpiIcon(URLS.createURL("icon:t24/home.png"));
        } else {
            return new HiDpiIcon(URLS.createURL("icon:t16/home.png"));
        }
    }

    /**
     * Listeners are neither kept nor notified, because the page never changes its saved state or
     * content.
     */
    @Override
    public void addChangeListener(ChangeListener cl) {

    }

    @Override
    public void removeChangeListener(ChangeListener cl) {

    }

    /**
     * Returning a plain string rather than an MTModelHeader means RecentModelsPanel.pageOpened
     * never records the start page as a recent model.
     */
    @Override
    public Object getContent() {
        return "Welcome";
    }

    /**
     * Only the recent-models list caches titles, so it is the only part re-read for the new
     * language.
     */
    @Override
    public void setLanguage(MTLanguage language) {
        recentModels.retitle();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // paint a plain white background
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Despite its name, this always loads the 24-pixel variant from the t24 icon set.
     */
    private Icon getSmallIcon(String name) {
        return new HiDpiIcon(URLS.createURL("icon:t24/" + name));
    }

    /**
     * Delegates to the string overload using the enum constant's name as the action id.
     */
    private void runShellAction(DefaultShellActions.ActionID id) {
        runShellAction(id.name());
    }

    /**
     * Does nothing when no action is registered under the id or when the action reports it cannot
     * run, so start-page links for unavailable features fail silently.
     */
    private void runShellAction(String id) {
        ShellAction action = shellActions.getAction(id);
        if (action != null && action.isRunnable()) {
            action.run();
        }
    }

    /**
     * The header places the cube image on the left and three stacked labels on the right. Its
     * preferred width of 1 lets the NORTH slot of BorderLayout stretch it, while its height is the
     * image height plus 30 px.
     */
    private JPanel createTopPanel() {
        final HiDpiIcon cube
                = new HiDpiIcon(getClass().getResource("/images/2c8_cube.png"));

        JPanel panel = new JPanel(new BorderLayout());

        JPanel cubePanel = new JPanel(new BorderLayout());
        cubePanel.setOpaque(false);
        cubePanel.add(new JLabel(cube));
        panel.add(cubePanel, BorderLayout.WEST);

        JPanel right = new JPanel(new VerticalLayout());
        right.setBorder(BorderFactory.createEmptyBorder(25, 15, 0, 0));
        right.setOpaque(false);
        Version v = Application.getVersion();
        // Only major and minor are shown; for example, version 4.2.7 displays as "4.2".
        String version = v.getMajor() + "." + v.getMinor();
        JLabel title = new JLabel("2c8 Modeling Tool " + version);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 30f));
        title.
                setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        right.add(title);

        Activation activation
                = ExtensionFramework.getService(Activation.class);
        MTStore store = ExtensionFramework.getStore();
        // Combines the current user's full name and the activation's company, for example "Jane
        // Doe, Acme".
        String loggedInString = store.getCurrentUser().getFullName()
                + ", " + activation.getCompany();
        // The localized template receives the combined string prefixed with two spaces as its
        // single argument.
        JLabel user = new JLabel(String.format(langBundle.getString("StartPage.loggedInAs"), 
                "  " + loggedInString));
        user.setFont(user.getFont().deriveFont(14f));
        right.add(user);
        
        String repo = store.getCurrentRepository().getTitle();
        String ws = store.getCurrentWorkspace().getTitle();
        // The workspace title is appended only when it is not exactly "Default". For example,
        // repository "Main" with workspace "Team" shows "Main - Team", while workspace "Default"
        // shows just "Main".
        if (!"Default".equals(ws)) {
            repo = repo + " - " + ws;
        }
        JLabel repoLabel = new JLabel("Repository:   " + repo);
        repoLabel.setFont(repoLabel.getFont().deriveFont(14f));
        right.add(repoLabel);

        panel.add(right, BorderLayout.CENTER);

        panel.setOpaque(false);

        panel.setPreferredSize(
                new Dimension(1, cube.getIconHeight() + 30));

        return panel;
    }

    /**
     * Grid container for a JScrollPane. It always matches the viewport width, so no horizontal
     * scrolling happens inside it, and it scrolls 20 px per unit or block step.
     */
    private static class ScrollableJPanel extends JPanel implements Scrollable {

        public ScrollableJPanel(LayoutManager m) {
            super(m);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 20;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 20;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // do not track when scroll pane is to short
            // this prevents taget form being compressed out of the view
            if (getParent() instanceof JViewport) {
                return (((JViewport) getParent()).getHeight()
                        > getPreferredSize().getHeight());
            }
            return false;
        }

    }

    /**
     * Chooses the local or server grid. The server grid also runs the first workflow refresh,
     * after all its panels are in place.
     */
    private JComponent createCenterPanel(boolean isLocal) {
        if (isLocal) { // local repo
            return createCenterPanelLocal();
        } else { // server repo
            // Produces three fixed-width columns. Integer division gives 100 / 3 = 33, so each
            // column is "[fill, 33%-15px!]", where the "!" makes the size fixed.
            final String colConstraints
                    = IntStream.range(0, 3)
                            .mapToObj(i -> "[fill, " + 100 / 3 + "%-" + GAP_SIZE + "px!]")
                            .collect(Collectors.joining(""));
            // rangeClosed(0, 3) yields four rows, each "[fill, 100px:100px:]": 100 px minimum, 100
            // px preferred, and no maximum.
            final String rowConstraints
                    = IntStream.rangeClosed(0, 3)
                            .mapToObj(i -> "[fill, " + PREF_DASHBOARD_PANEL_HEIGHT + "px:"
                                    + PREF_DASHBOARD_PANEL_HEIGHT + "px:]")
                            .collect(Collectors.joining(""));

            // set up panel
            ScrollableJPanel center = new ScrollableJPanel(
                    new MigLayout("fill, gap " + GAP_SIZE + "px " + GAP_SIZE + "px",
                            colConstraints, rowConstraints));

            // The workflow panels each occupy two rows. In progress and for approval fill rows 0–1
            // of columns 0 and 1; maintained by me and approved by me fill rows 2–3.
            center.add(inProgress, "cell 0 0, span 0 2");
            center.add(forApproval, "cell 1 0, span 0 2");
            center.add(maintainedByMe, "cell 0 2, span 0 2");
            center.add(approvedByMe, "cell 1 2, span 0 2");

            // Column 2 stacks recent models over rows 0–1, recent publications in row 2, and the
            // feeds (added later) in row 3.
            center.add(new RecentModelsPanel(), "cell 2 0, span 0 2");
            center.add(recentPublications = new RecentPublicationsPanel(), "cell 2 2");

            // rss-feed panels are added once loaded
            loadRSSPanels(center, "cell 2 3");

            // The scroll bars appear only when the grid's minimum size exceeds the view.
            JScrollPane sp = new JScrollPane(
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            sp.setBorder(null);
            
            // small increments, most scrolled elements are small
            sp.getVerticalScrollBar().setUnitIncrement(20);
            sp.getHorizontalScrollBar().setUnitIncrement(20);
            sp.setViewportView(center);

            // do this last to make sure the panels exist before they are refreshed
            refresh(getStore(),
                    inProgress, maintainedByMe,
                    forApproval, approvedByMe);

            return sp;
        }
    }
    
    /**
     * Lays out three columns (get started and help, recent models and publications, feeds) in two
     * rows. It does not refresh the workflow panels, which are not part of this layout.
     */
    private JComponent createCenterPanelLocal() {
        // lay out 3 cols: get started and help, recent models and
        // publications, feeds
        final String colConstraints
                = IntStream.rangeClosed(0, 2)
                        .mapToObj(i -> "[fill, " + (100 / 3) + "%-" + GAP_SIZE + "px!]")
                        .collect(Collectors.joining(""));
        // Each of the two rows is "[fill, 100px: 100px:50%]": 100 px minimum and preferred, capped
        // at half the available height.
        final String rowConstraints
                        = IntStream.rangeClosed(0, 1)
                        .mapToObj(i -> "[fill, 100px: 100px:" + 100/2 + "%]")
                        .collect(Collectors.joining(""));

        // set up panel
        ScrollableJPanel center = new ScrollableJPanel(
                new MigLayout("fillx, filly, gap " + GAP_SIZE + "px " + GAP_SIZE + "px",
                        colConstraints, rowConstraints));

        JComponent getStartedPanel = createGetStartedPanel();
        JComponent helpPanel = createHelpPanel();

        // add actual content panels
        center.add(getStartedPanel, "cell 0 0");
        center.add(helpPanel, "cell 0 1");
        center.add(new RecentModelsPanel(), "cell 1 0");
        center.add(recentPublications = new RecentPublicationsPanel(),
                "cell 1 1");
        // The feeds take column 2 and span both rows.
        loadRSSPanels(center, "cell 2 0, span 0 2");

        JScrollPane sp = new JScrollPane(
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setBorder(null);
        // small increments, most scrolled elements are small
        sp.getVerticalScrollBar().setUnitIncrement(20);
        sp.getHorizontalScrollBar().setUnitIncrement(20);
        sp.setViewportView(center);
        return sp;
    }

    /**
     * Builds the feed list off the page-building path and adds it to the container once loaded. If
     * the lookup throws, the error is logged and no feed panel is added.
     */
    private void loadRSSPanels(JPanel container, String layoutConstraints) {
        WorkChain.start().make(() -> {
            // Each entry pairs a panel title with a feed URL string. The built-in news feed always
            // comes first, followed by one entry per activation feed, all titled with the
            // activation's company.
            List<Map.Entry<String, String>> feeds
                    = new ArrayList<>();
            feeds.add(new AbstractMap.SimpleEntry<>(
                    langBundle.getString("StartPage.news"),
                    langBundle.getString("StartPage.rss")));
            Activation activation
                    = ExtensionFramework.getService(Activation.class);
            for (URL url : activation.getRssFeeds()) {
                feeds.add(new AbstractMap.SimpleEntry<>(
                        activation.getCompany(), url.toExternalForm()));
            }
            return feeds;
        }).send((final List<Map.Entry<String, String>> feeds, Optional<Throwable> err) -> {
            if (err.isPresent()) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, null, err.get());
            } else {
                // A single column with one row per feed. The built-in entry guarantees at least
                // one row; for example, two activation feeds give three stacked panels of equal
                // height.
                JPanel feedsPanel = new JPanel(new GridLayout(feeds.size(), 1));

                feedsPanel.setOpaque(false);
                for (Map.Entry<String, String> entry : feeds) {
                    feedsPanel.add(new RSSContentPanel(entry.getKey(), 
                            entry.getValue()));
                }
                // The container is already laid out by the time this runs, so revalidate is needed
                // for the new panel to appear.
                container.add(feedsPanel, layoutConstraints);
                container.revalidate();
            }
        }).done();
    }

    /**
     * Lists shell shortcuts as hyperlinks. Creating and importing models are offered only when the
     * current workspace is not locked. For example, a locked workspace shows open, search, publish
     * and export (four links) instead of six.
     */
    private JComponent createGetStartedPanel() {
        final UIDashboardPanel panel = new UIDashboardPanel(
                langBundle.getString("StartPage.getStarted"),
                UIColorScheme.DASHBOARD_DEFAULT_HEADER,
                UIColorScheme.DASHBOARD_DEFAULT_BORDER,
                Arrays.asList(), null);

        List<Action> actions = new ArrayList<>();

        if (!getStore().getCurrentWorkspace().isLocked()) {
            Action newModel = new AbstractAction(langBundle.getString("StartPage.createModel")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    runShellAction(DefaultShellActions.ActionID.NEW_MODEL);
                }
            };
            newModel.putValue(Action.SMALL_ICON, getSmallIcon("document_empty_landscape_add.png"));
            actions.add(newModel);
        }


        Action openModel = new AbstractAction(langBundle.getString("StartPage.openModel")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                runShellAction(DefaultShellActions.ActionID.OPEN_MODEL);
            }
        };
        openModel.putValue(Action.SMALL_ICON, getSmallIcon("document_empty_landscape_view.png"));
        actions.add(openModel);

        Action search = new AbstractAction(langBundle.getString("StartPage.search")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                runShellAction(DefaultShellActions.ActionID.SEARCH);
            }
        };
        search.putValue(Action.SMALL_ICON, getSmallIcon("magnifying_glass.png"));
        actions.add(search);

        Action publish = new AbstractAction(langBundle.getString("StartPage.publish")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                runShellAction(DefaultShellActions.ActionID.PUBLISH);
            }
        };
        publish.putValue(Action.SMALL_ICON, getSmallIcon("newspaper.png"));
        actions.add(publish);

        Action export = new AbstractAction(langBundle.getString("StartPage.export")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Export and import are looked up by service class name rather than by a
                // DefaultShellActions id. If no such service registered an action, the link does
                // nothing.
                runShellAction("se.pelrabex.mt.exp.ExportServiceImpl");
            }
        };
        export.putValue(Action.SMALL_ICON, getSmallIcon("box_out.png"));
        actions.add(export);

        if (!getStore().getCurrentWorkspace().isLocked()) {
            Action importAction = new AbstractAction(langBundle.getString("StartPage.import")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    runShellAction("se.pelrabex.mt.imp.ImportServiceImpl");
                }
            };
            importAction.putValue(Action.SMALL_ICON, getSmallIcon("box_into.png"));
            actions.add(importAction);
        }

        ActionContentPanel acp = new ActionContentPanel(actions);
        panel.setContent(acp);
        // A zero preferred size lets the local grid's row constraints alone decide the panel's
        // height.
        panel.setPreferredSize(new Dimension(0, 0));
        return panel;
    }

    /**
     * Help links: the user guide opens through the application's document action, the movies link
     * opens a localized URL in the system browser, and shortcuts and support run shell actions.
     */
    private JComponent createHelpPanel() {
        final UIDashboardPanel panel = new UIDashboardPanel(
                langBundle.getString("StartPage.helpAndSupport"),
                UIColorScheme.DASHBOARD_DEFAULT_HEADER,
                UIColorScheme.DASHBOARD_DEFAULT_BORDER,
                Collections.EMPTY_LIST, null);

        ActionContentPanel acp = new ActionContentPanel();

        // Show the users guide document
        final Action openAction = AppDocuments.getOpenDocAction(
                AppDocuments.AppDocType.USER_GUIDE);
        acp.addAction(new AbstractAction(
                langBundle.getString("StartPage.usersGuide"),
                getSmallIcon("question.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The wrapped document action receives a new event whose source is this link
                // action rather than the original event.
                openAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
            }
        });

        acp.addAction(new AbstractAction(
                langBundle.getString("StartPage.movies"),
                getSmallIcon("movie.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // If the localized URL is malformed or the browser cannot be launched, the
                    // error is only logged as a warning.
                    Desktop.getDesktop().browse(new URI(
                            langBundle.getString("StartPage.movieURL")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                }

            }
        });

        acp.addAction(new AbstractAction(
                langBundle.getString("StartPage.shortcuts"),
                getSmallIcon("keyboard_key_a.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                runShellAction(DefaultShellActions.ActionID.SHORTCUTS);
            }
        });

        acp.addAction(new AbstractAction(
                langBundle.getString("StartPage.support"),
                getSmallIcon("user_message.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                runShellAction(DefaultShellActions.ActionID.SUPPORT_INFO);
            }
        });

        panel.setContent(acp);
        panel.setPreferredSize(new Dimension(0, 0));
        return panel;
    }

    private JComponent createBottomPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 70, 20, 70));
        panel.setOpaque(false);

        JLabel copyRight = new JLabel("\u00a9Example Corp");
        copyRight.setVerticalAlignment(SwingConstants.BOTTOM);
        copyRight.setHorizontalAlignment(SwingConstants.LEFT);
        panel.add(copyRight, BorderLayout.CENTER);

        BufferedImage img = GraphicsUtil.getLoadedBufferedImage(
                getClass().getResource("/images/start-page-logo.png"));
        JLabel logoLabel = new JLabel(new HiDpiIcon(img));
        logoLabel.setVerticalAlignment(SwingConstants.CENTER);
        logoLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        panel.add(logoLabel, BorderLayout.EAST);
        logoLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        logoLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(
                            langBundle.getString("StartPage.2c8home")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t);
                }
            }
        });

        panel.setPreferredSize(new Dimension(1, 120));
        return panel;
    }

    /**
     * Casts the registered Shell service to ShellImpl. Returns null before framework start, so
     * callers that open models assume the framework is running.
     */
    private ShellImpl getShell() {
        if (ExtensionFramework.isStarted()) {
            return (ShellImpl) ExtensionFramework.getService(Shell.class);
        }
        return null;
    }

    /**
     * Returns the framework's store, or null before start. Nearly every method here dereferences
     * the result without a check.
     */
    private MTStore getStore() {
        if (ExtensionFramework.isStarted()) {
            return ExtensionFramework.getStore();
        }
        return null;
    }

    private DrawableIconFactory getIconFactory() {
        if (ExtensionFramework.isStarted()) {
            return ExtensionFramework.getService(DrawableIconFactory.class);
        }
        return null;
    }

    /**
     * Creates a titled workflow panel whose footer "Open" action opens the model selected in the
     * panel's list. The action starts disabled; the selection listeners added in refresh enable
     * it.
     */
    private UIDashboardPanel createWorkflowDashboardPanel(String title,
            Color mainColor, Color borderColor) {
        Action a = new AbstractAction(langBundle.getString("Open")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Reaches the owning panel by going up two parents from the footer button. This
                // cast depends on UIDashboardPanel nesting its footer button exactly two levels
                // deep, and fails with ClassCastException otherwise.
                JComponent content = ((UIDashboardPanel) ((JButton) e.getSource()).getParent().getParent()).getContent();
                if (content instanceof JList) {
                    MTModelHeader model = (MTModelHeader) ((JList) content).getSelectedValue();
                    if (model != null) {
                        getShell().open(model);
                    }
                }
            }
        };

        UIDashboardPanel result = new UIDashboardPanel(title, mainColor,
                borderColor, Collections.EMPTY_LIST, a);
        a.setEnabled(false);
        return result;
    }

    /**
     * Orange panel for models currently being edited or revised, with a light orange footer button
     * while disabled.
     */
    private UIDashboardPanel createInProgressPanel() {
        UIDashboardPanel result = createWorkflowDashboardPanel(
                langBundle.getString(
                "ServerRepositorySourceView.underMaintenance"),
                UIColorScheme.DASHBOARD_ORANGE_HEADER,
                UIColorScheme.DASHBOARD_ORANGE_BORDER);
        result.setDisabledFooterButtonColor(UIColorScheme.PELRABEX_ORANGE_LIGHT);
        return result;
    }

    /**
     * Maintained by me and approved by me share the purple scheme and the same light purple
     * disabled button color.
     */
    private UIDashboardPanel createMaintainedByMePanel() {
        UIDashboardPanel result = createWorkflowDashboardPanel(
                langBundle.getString(
                "ServerRepositorySourceView.maintainedByMe"),
                UIColorScheme.DASHBOARD_PURPLE_HEADER,
                UIColorScheme.DASHBOARD_PURPLE_BORDER);
        result.setDisabledFooterButtonColor(new Color(201, 195, 209));
        return result;
    }

    private UIDashboardPanel createForApprovalPanel() {
        UIDashboardPanel result = createWorkflowDashboardPanel(
                langBundle.getString(
                "ServerRepositorySourceView.forMeToApprove"),
                UIColorScheme.DASHBOARD_GREEN_HEADER,
                UIColorScheme.DASHBOARD_GREEN_BORDER);
        result.setDisabledFooterButtonColor(UIColorScheme.PELRABEX_GREEN_LIGHT);
        return result;
    }

    private UIDashboardPanel createApprovedByMePanel() {
        UIDashboardPanel result = createWorkflowDashboardPanel(
                langBundle.getString(
                "ServerRepositorySourceView.approvedByMe"),
                UIColorScheme.DASHBOARD_PURPLE_HEADER,
                UIColorScheme.DASHBOARD_PURPLE_BORDER);
        result.setDisabledFooterButtonColor(new Color(201, 195, 209));
        return result;
    }

    /**
     * Replaces each workflow panel's content with a fresh, empty JList, which drops any earlier
     * selection, and then fills the lists from store queries. The parameters shadow the fields of
     * the same names, and all listener callbacks pass the fields in.
     */
    private void refresh(MTStore store,
            UIDashboardPanel inProgress,
            UIDashboardPanel maintainedByMe,
            UIDashboardPanel forApproval,
            UIDashboardPanel approvedByMe) {
        JList inProgressList = new JList(new DefaultListModel());
        JList maintainedByMeList = new JList(new DefaultListModel());
        JList forApprovalList = new JList(new DefaultListModel());
        JList approvedByMeList = new JList(new DefaultListModel());

        Stream.of(inProgressList, maintainedByMeList, forApprovalList,
                approvedByMeList).forEach(list -> {
            list.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // Opening needs a double click with the left button. If no model is selected,
                    // nothing happens.
                    if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                        final MTModelHeader model
                                = (MTModelHeader) list.getSelectedValue();
                        if (model != null) {
                            getShell().open(model);
                        }
                    }
                }
            });
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    MTModelHeader model = (MTModelHeader) value;
                    setText(model.getTitle());
                    setFont(getFont().deriveFont(14f));
                    setIcon(new HiDpiIcon(URLS.createURL("icon:model/24/" + model.getTypeID())));
                    return this;
                }
            });
        });
        inProgress.setContent(inProgressList);
        maintainedByMe.setContent(maintainedByMeList);
        forApproval.setContent(forApprovalList);
        approvedByMe.setContent(approvedByMeList);

        // enable the footer action only while an item is selected
        BiConsumer<JList, UIDashboardPanel> disableStatusSetup = (list, panel) -> {
            list.addListSelectionListener((ListSelectionEvent event) -> {
                // A selection index of -1 means nothing is selected. Selection events then toggle
                // the panel's footer "Open" action between disabled and enabled.
                if (list.getSelectedIndex() == -1) {
                    panel.getFooterAction().setEnabled(false);
                } else {
                    panel.getFooterAction().setEnabled(true);
                }
            });
        };

        // add enable/disable for all panels
        disableStatusSetup.accept(inProgressList, inProgress);
        disableStatusSetup.accept(maintainedByMeList, maintainedByMe);
        disableStatusSetup.accept(forApprovalList, forApproval);
        disableStatusSetup.accept(approvedByMeList, approvedByMe);

        // First query: the models whose maintainers include the current user, sorted by title in
        // the store's current language and the default locale.
        WorkChain.start().make(()
                -> store.getCurrentWorkspace().createQuery().models()
                        .selectAll()
                        .withMaintainers(false, store.getCurrentUser())
                        .sort(MTQuery.SortColumn.TITLE, true,
                                store.getCurrentLanguage(), Locale.getDefault())
                        .execute()
                        .getHeaderIterator(MTModelHeader.class).stream()
                        .collect(Collectors.toList()))
                .send(models -> {

                    // In progress keeps only EDITABLE and UNDER_REVISION models, preserving the
                    // query's title order.
                    models.stream().filter(
                            model -> (model.getWorkflowState()
                            == WorkflowState.EDITABLE
                            || model.getWorkflowState()
                            == WorkflowState.UNDER_REVISION)).forEach(
                                    model -> ((DefaultListModel) inProgressList.getModel()).addElement(model));
                    // Maintained by me receives every queried model unfiltered. For example, a
                    // maintained model in UNDER_REVIEW appears here but not in the in-progress
                    // list.
                    models.forEach(model
                            -> ((DefaultListModel) maintainedByMeList.getModel())
                                    .addElement(model));
                })
                .thenMake(ignored -> {
                    // Second stage: the models where the current user is a reviewer and those
                    // where the user is an approver, each queried without sorting and paired in
                    // one entry.
                    List<MTModelHeader> reviewed
                    = store.getCurrentWorkspace().createQuery().models()
                            .selectAll()
                            .withReviewers(false, store.getCurrentUser())
                            .execute()
                            .getHeaderIterator(MTModelHeader.class).stream()
                            .collect(Collectors.toList());
                    List<MTModelHeader> approved
                    = store.getCurrentWorkspace().createQuery().models()
                            .selectAll()
                            .withApprovers(false, store.getCurrentUser())
                            .execute()
                            .getHeaderIterator(MTModelHeader.class).stream()
                            .collect(Collectors.toList());

                    return new AbstractMap.SimpleEntry<List<MTModelHeader>, List<MTModelHeader>>(
                            reviewed, approved);
                })
                .send(entry -> {
                    // union the lists skipping duplicates
                    Stream.concat(
                            entry.getKey().stream().filter(
                                    model -> (model.getWorkflowState()
                                    == WorkflowState.UNDER_REVIEW)),
                            entry.getValue().stream().filter(
                                    model -> (model.getWorkflowState()
                                    == WorkflowState.UNDER_APPROVAL)))
                            .distinct()
                            .sorted((a, b) -> a.getTitle().compareToIgnoreCase(
                                            b.getTitle()))
                            .forEach(
                                    model -> ((DefaultListModel) forApprovalList.getModel()).addElement(model));

                    // Approved by me merges both lists with no state filter, drops duplicates and
                    // sorts by title ignoring case. For example, a model where the user is both
                    // reviewer and approver is listed once.
                    Stream.concat(entry.getKey().stream(),
                            entry.getValue().stream())
                            .distinct()
                            .sorted((a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()))
                            .forEach(
                                    model -> ((DefaultListModel) approvedByMeList.getModel()).addElement(model));

                })
                .done();
    }

    /**
     * Keeps up to six recently opened models, most recent first, as uuid, title and icon entries.
     * The list is read from the connection's "recentModels" property when the panel is built,
     * grows as the binder opens model pages, and is written back as uuids when the repository
     * closes.
     */
    private class RecentModelsPanel extends UIDashboardPanel
            implements BinderListener, MTRepositoryStateListener {

        private final int MAX_COUNT = 6;
        /**
         * The shared list read and changed by pageOpened, modelRemoved, the clear action, retitle
         * and the load callback.
         */
        private final List<Entry> models = new ArrayList();

        /**
         * A snapshot of one model header. Title and icon are captured when the entry is created,
         * so they only change when the entry is rebuilt.
         */
        class Entry {

            String uuid;
            String title;
            Icon icon;

            Entry(MTModelHeader model) {
                this.uuid = model.getUUID();
                this.title = model.getTitle();
                icon = new HiDpiIcon(URLS.
                        createURL("icon:model/24/" + model.getTypeID()));
            }

            @Override
            public int hashCode() {
                // Hashes only the uuid, matching equals, so two entries for the same model are
                // equal even if their titles differ.
                int hash = 5;
                hash = 89 * hash + Objects.hashCode(this.uuid);
                return hash;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj == null) {
                    return false;
                }
                if (getClass() != obj.getClass()) {
                    return false;
                }
                final Entry other = (Entry) obj;
                // Equality is decided by uuid alone; that is what lets models.contains find an
                // already-listed model.
                if (!Objects.equals(this.uuid, other.uuid)) {
                    return false;
                }
                return true;
            }

        }

        public RecentModelsPanel() {
            super(langBundle.getString("StartPage.recentModels"),
                    UIColorScheme.DASHBOARD_DEFAULT_HEADER,
                    UIColorScheme.DASHBOARD_DEFAULT_BORDER,
                    Collections.EMPTY_LIST,
                    null);
            this.setHeaderActions(getSettingsActions());
            setContent(new ActionContentPanel());
            // Publishes this panel to the enclosing page during construction, so setLanguage can
            // reach it.
            WorkspaceStartPage.this.recentModels = this;
            WorkspaceStartPage.this.getStore().addRepositoryStateListener(this);
            // When the store reports a removed model, its entry is dropped from the list.
            WorkspaceStartPage.this.getStore().getModelStore().addMTModelStoreListener(
                    new MTModelStoreAdapter() {
                        public void modelRemoved(String modelUUID,
                                ModelType type, MTWorkspace workspace, MTRepository repo) {
                            RecentModelsPanel.this.modelRemoved(modelUUID);
                        }
                    });
            // Starts loading the saved list. The binder listener is added in that load's callback,
            // after the loaded entries have replaced the list.
            rebuildFromProperties();
            setPreferredSize(new Dimension(0, 0));
        }

        private List<Action> getSettingsActions() {
            return Arrays.asList(new AbstractAction(
                    langBundle.getString("StartPage.clearList"),
                    new HiDpiIcon(URLS.
                            createURL("icon:t24/garbage_can.png"))) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Clears only the in-memory list. The stored property is overwritten with the
                    // now empty list when the repository closes.
                    models.clear();
                    rebuildContent();
                    repaint();
                }
            });
        }

        /**
         * Saves the current entries as uuids, each followed by ";". For example, entries a and b
         * are stored as "a;b;". The binder listener is removed on the Swing event queue.
         */
        public void repositoryClosing(MTRepositoryHeader repository,
                MTWorkspaceHeader workspace) {
            WorkspaceStartPage.this.getStore().removeRepositoryStateListener(this);
            MTRepositoryConnection conn = WorkspaceStartPage.this.getStore().
                    getRepositoryConnection();

            StringBuilder sb = new StringBuilder("");
            models.stream().forEach(model -> sb.append(model.uuid).append(";"));
            conn.setStringProperty("recentModels", sb.toString());
            SwingUtilities.invokeLater(()
                    -> binder.removeBinderListener(this)
            );

        }

        public void repositoryOpened(MTRepositoryHeader repository,
                MTWorkspaceHeader workspace) {
            // do nothing
        }

        /**
         * Records a model when its page opens. A new model goes to the front, and a seventh entry
         * pushes the oldest out. A model already in the list is not moved, so the list and its
         * content stay unchanged.
         */
        @Override
        public void pageOpened(BinderEvent evt) {
            Page page = evt.getPage();
            if (page.getContent() instanceof MTModelHeader) {
                MTModelHeader model = (MTModelHeader) page.getContent();
                Entry entry = new Entry(model);
                if (!models.contains(entry)) {
                    models.add(0, entry);
                    if (models.size() > MAX_COUNT) {
                        models.remove(models.size() - 1);
                    }
                    rebuildContent();
                }
            }
        }

        @Override
        public void pageSelected(BinderEvent evt) {
            // do nothing
        }

        @Override
        public void pageClosed(BinderEvent evt) {
            // do nothing
        }

        /**
         * Removes every entry with the given uuid and rebuilds the content after each removal. The
         * iterator's remove keeps the loop valid while it changes the list.
         */
        private void modelRemoved(String model) {
            Iterator<Entry> it = models.iterator();
            while (it.hasNext()) {
                Entry entry = it.next();
                if (entry.uuid.equals(model)) {
                    it.remove();
                    rebuildContent();
                    repaint();
                }
            }
        }

        /**
         * Reads the stored uuid string and looks up the headers in the current workspace. Entries
         * are kept in the order the lookup returns them, up to MAX_COUNT. A missing or empty
         * property gives an empty list.
         */
        private void rebuildFromProperties() {
            WorkChain.start().make(() -> {
                List<MTModelHeader> result = new ArrayList<>();
                MTRepositoryConnection conn
                = WorkspaceStartPage.this.getStore().getRepositoryConnection();
                String s = conn.getStringProperty("recentModels");
                int count = 0;
                if (s != null && !s.isEmpty()) {
                    // Splitting drops the trailing empty string, so "a;b;" yields the two uuids a
                    // and b.
                    List<String> uuids = new ArrayList<>(Arrays.asList(s.split(";")));

                    for (MTModelHeader model
                            : WorkspaceStartPage.this.getStore().
                                    getCurrentWorkspace().findModelHeadersByUUID(uuids)) {
                        // The counter keeps only the first six headers found. Later ones are
                        // skipped, but the loop still iterates over them.
                        if (++count <= MAX_COUNT) {
                            result.add(model);
                        }
                    }
                }
                return result;
            }).send((final List<MTModelHeader> modelHeaders,
                    Optional<Throwable> err) -> {
                // On failure the existing entries are kept, but the binder listener is still added
                // and the content redrawn.
                if (!err.isPresent()) {
                    models.clear();
                    modelHeaders.stream().forEach(model -> {
                        models.add(new Entry(model));
                    });
                }
                WorkspaceStartPage.this.binder.addBinderListener(this);
                rebuildContent();
            }).done();
        }

        /**
         * Shows the listed models with their titles in the current language.
         */
        private void retitle() {
            // Collects the current uuids, then rebuilds every entry from freshly looked-up headers
            // so the titles follow the new language. Uuids for which the lookup returns no header
            // drop out of the list.
            List<String> uuids = new ArrayList<>();
            models.forEach(entry -> uuids.add(entry.uuid));
            models.clear();
            WorkspaceStartPage.this.getStore().getCurrentWorkspace().findModelHeadersByUUID(uuids)
                    .forEach(model -> models.add(new Entry(model)));
            rebuildContent();
        }

        /**
         * Replaces the content with a new link panel holding one link per entry, in list order.
         * Clicking a link looks up the model by uuid; an error is logged, and a model that no
         * longer exists is silently not opened.
         */
        private void rebuildContent() {
            setContent(new ActionContentPanel());
            for (Entry model : models) {
                // Copied into a local variable so the anonymous action's constructor can use it as
                // its name.
                String title = model.title;
                Action action = new AbstractAction(title) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        WorkChain.start().make(()
                                -> WorkspaceStartPage.this.getStore()
                                        .getCurrentWorkspace().findModel(model.uuid)
                        ).send((foundModel, err) -> {
                            if (err.isPresent()) {
                                Logger.getLogger(getClass().getName())
                                        .log(Level.SEVERE, null, err.get());
                            } else if (foundModel != null) {
                                WorkspaceStartPage.this.getShell().open(foundModel);
                            }
                        }).done();

                    }
                };
                action.putValue(Action.SMALL_ICON, model.icon);
                ((ActionContentPanel) getContent()).addAction(action);
            }
            // The content is swapped after layout has already happened, so revalidate is needed
            // for the new links to show.
            revalidate();
        }

    }

    /**
     * Shows up to three recent publication locations as links. The outer page calls
     * rebuildFromProperties whenever the connection's "recentPublications" property changes.
     */
    private class RecentPublicationsPanel extends UIDashboardPanel {

        private final int MAX_COUNT = 3;
        /**
         * Stays null until the first load callback assigns it. rebuildContent is only called from
         * that callback, so it always sees a list.
         */
        private List<RecentPublications.PublicationLocation> locations;

        public RecentPublicationsPanel() {
            super(langBundle.getString("WorkspaceStartPage.recentPublications"),
                    UIColorScheme.DASHBOARD_DEFAULT_HEADER,
                    UIColorScheme.DASHBOARD_DEFAULT_BORDER,
                    Collections.EMPTY_LIST,
                    null);
            // Starts the load before the empty link panel is set. The links appear when the load's
            // callback runs rebuildContent.
            rebuildFromProperties();
            this.setHeaderActions(getSettingsActions());
            setContent(new ActionContentPanel());
            setPreferredSize(new Dimension(0, 0));
        }

        /**
         * Clears the stored locations through a short-lived RecentPublications and disposes it.
         * The links on screen are only rebuilt when rebuildFromProperties runs again.
         */
        private List<Action> getSettingsActions() {
            return Arrays.asList(new AbstractAction(
                    langBundle.getString("StartPage.clearList"),
                    new HiDpiIcon(URLS.
                            createURL("icon:t16/garbage_can.png"))) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    RecentPublications pub = new RecentPublications();
                    pub.clearLocations();
                    pub.dispose();
                }
            });
        }

        /**
         * Copies the stored locations, disposes the reader, and trims the result to MAX_COUNT. For
         * example, five stored locations show as the first three. If loading fails, the error is
         * logged and the list is shown empty.
         */
        public final void rebuildFromProperties() {
            WorkChain.start().make(() -> {
                RecentPublications pub = new RecentPublications();
                List<RecentPublications.PublicationLocation> result
                = new ArrayList<>(pub.getLocations());
                pub.dispose();
                if (result.size() > MAX_COUNT) {
                    // subList is a view of the local copy, so trimming leaves the stored locations
                    // untouched.
                    result = result.subList(0, MAX_COUNT);
                }
                return result;
            }).send((final List<RecentPublications.PublicationLocation> pubLocations,
                    Optional<Throwable> err) -> {
                if (err.isPresent()) {
                    Logger.getLogger(getClass().getName())
                    .log(Level.SEVERE, null, err.get());
                    locations = new ArrayList<>();
                } else {
                    locations = pubLocations;
                }
                rebuildContent();
            }).done();
        }

        private void rebuildContent() {
            setContent(new ActionContentPanel());
            for (RecentPublications.PublicationLocation location : locations) {
                String title = location.getTitle();
                Action action = new AbstractAction(title) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            URI uri;
                            if (location.getBrowserURL() != null) {
                                uri = location.getBrowserURL().toURI();
                            } else {
                                uri = location.getFileURL().toURI();
                            }
                            if (Application.WINDOWS
                                    && uri.toString().startsWith("file:////")) {
                                // shorten the file URI prefix on windows
                                String path = uri.toString().replace(
                                        "file:////", "file://");
                                uri = new URI(path);
                            } else if (Application.MAC_OS_X
                                    && !uri.toString().startsWith("http://")
                                    && !uri.toString().startsWith("https://")) {
                                // local publications are opened with the "open" command on mac
                                ProcessBuilder pb = new ProcessBuilder("open", 
                                        uri.getPath());
                                pb.start();
                                return;
                            }
                            Desktop.getDesktop().browse(uri);
                        } catch (IOException | URISyntaxException ex) {
                            Logger.getLogger(getClass().getName()).log(
                                    Level.WARNING, null, ex);
                        }
                    }
                };
                // The URL constructor throws MalformedURLException when no handler exists for the
                // "icon" scheme. In that case the link is shown without an icon.
                Icon icon = null;
                try {
                    icon = new HiDpiIcon(new URL("icon:t24/newspaper.png"));
                } catch (MalformedURLException e1) { }

                action.putValue(Action.SMALL_ICON, icon);
                ((ActionContentPanel) getContent()).addAction(action);
            }
            revalidate();
            repaint();
        }

    }

    /**
     * A dashboard panel that shows one feed in an RSSPanel, given an empty callback. If the feed
     * string is not a valid URL, load is never called and the panel stays empty.
     */
    private class RSSContentPanel extends UIDashboardPanel {

        public RSSContentPanel(String title, String feed) {
            super(title, UIColorScheme.DASHBOARD_DEFAULT_HEADER,
                    UIColorScheme.DASHBOARD_DEFAULT_BORDER,
                    Collections.EMPTY_LIST, null);
            RSSPanel rss = new RSSPanel(() -> {});
            setContent(rss);
            try {
                rss.load(new URL(feed));
            } catch (MalformedURLException e) {
            }
        }

    }

    /**
     * A vertical list of hyperlink labels, one per Action. Each label takes its text from the
     * action's NAME and its icon from SMALL_ICON, and uses a 14 pt font with fixed padding.
     */
    private class ActionContentPanel extends JPanel {

        public ActionContentPanel() {
            setLayout(new VerticalLayout());
        }

        public ActionContentPanel(List<Action> actions) {
            setLayout(new VerticalLayout());
            actions.forEach(action -> addAction(action));
        }

        /**
         * Final so the list constructor can call it safely. It revalidates after each label so
         * links added after layout appear.
         */
        public final void addAction(Action action) {
            UIHyperlinkLabel label
                    = new UIHyperlinkLabel((String) action.getValue(Action.NAME));
            label.setAction(action);
            label.setIcon((Icon) action.getValue(Action.SMALL_ICON));
            label.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 10));
            label.setFont(label.getFont().deriveFont(14f));
            add(label);
            revalidate();
        }

    }

}
