package galvovan.repository.manager;

import galvovan.Application;
import galvovan.ApplicationProperties;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.mt.ui.UIProgressBar;

/**
 * The repository manager window, shown while no repository is open: the start
 * page and one tab for each repository source, from which repositories are
 * created, managed and opened.
 */
public class RepositoryManager extends JFrame {

    /** The source name of the local repositories. */
    private static final String LOCAL_SOURCE = "[local]";

    private static RepositoryManager instance;

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final UIProgressBar progressBar = new UIProgressBar();
    private final JTabbedPane tabs = new JTabbedPane();
    private final List<RepositorySourceView> views = new ArrayList<>();
    private final RepositoryActions actions;
    private final StartPage startPage;
    private boolean exiting;

    /**
     * @return the repository manager, created on first use
     */
    public static synchronized RepositoryManager instance() {
        if (instance == null) {
            instance = new RepositoryManager();
        }
        return instance;
    }

    private RepositoryManager() {
        super("2c8 Modeling Tool");
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        URL logo = RepositoryManager.class.getResource("/images/logo_5.png");
        if (logo != null) {
            setIconImage(Toolkit.getDefaultToolkit().getImage(logo));
        }

        actions = new RepositoryActions(this);
        MTStore store = ExtensionFramework.getStore();
        LocalRepositorySourceModel localModel = new LocalRepositorySourceModel(store, progressBar,
                Application.getShell().orElse(null));
        views.add(new LocalRepositorySourceView(localModel, actions));

        startPage = new StartPage(this);
        tabs.addTab(startPage.getTitle(), startPage.getIcon(), startPage);
        for (RepositorySourceView view : views) {
            tabs.addTab(view.getTitle(), view);
        }
        tabs.addChangeListener(e -> selectedTabChanged());

        progressBar.setVisible(false);
        JPanel statusBar = new JPanel(new FlowLayout(FlowLayout.TRAILING, 6, 2));
        statusBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 6));
        statusBar.add(progressBar);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(statusBar, BorderLayout.SOUTH);
        setJMenuBar(createMenuBar());

        setMinimumSize(new Dimension(640, 480));
        setSize(new Dimension(1024, 720));
    }

    private JMenuBar createMenuBar() {
        JMenu menu = new JMenu(langBundle.getString("FileMenu"));
        menu.add(actions.getAction(RepositoryActions.ActionID.NEW_REPOSITORY));
        menu.add(actions.getAction(RepositoryActions.ActionID.OPEN_REPOSITORY));
        menu.add(actions.getAction(RepositoryActions.ActionID.WORKSPACES));
        menu.addSeparator();
        menu.add(actions.getAction(RepositoryActions.ActionID.BACKUP_REPOSITORIES));
        menu.add(actions.getAction(RepositoryActions.ActionID.RESTORE_REPOSITORIES));
        menu.add(actions.getAction(RepositoryActions.ActionID.RESTORE_DEMO_REPOSITORY));
        menu.addSeparator();
        menu.add(new AbstractAction(langBundle.getString("RepositoryManager.exit")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        });
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        return menuBar;
    }

    /**
     * Shows the repository manager when the application has started.
     */
    public void open() {
        setLocationRelativeTo(null);
        setVisible(true);
        selectedTabChanged();
    }

    /**
     * Shows the repository manager again when a repository has been closed.
     *
     * @param from the window the repository was shown in
     */
    public void open(JFrame from) {
        for (RepositorySourceView view : views) {
            view.getModel().reload();
        }
        setLocationRelativeTo(from);
        setVisible(true);
        selectedTabChanged();
    }

    /**
     * Hides the repository manager while a repository is open.
     */
    public void close() {
        setVisible(false);
    }

    /**
     * Ends the application: stores the settings, closes the open repository
     * and the extension framework, and exits.
     */
    public void exit() {
        if (exiting) {
            return;
        }
        exiting = true;
        setVisible(false);
        try {
            startPage.dispose();
            for (RepositorySourceView view : views) {
                view.dispose();
            }
            ApplicationProperties.storeProperties();
            if (ExtensionFramework.isStarted()) {
                MTConnection connection = ExtensionFramework.getStore().getConnection();
                if (connection != null) {
                    connection.getDataSource().close();
                }
                MessageService messageService = ExtensionFramework.getService(MessageService.class);
                if (messageService != null) {
                    messageService.dispose();
                }
                ExtensionFramework.close();
            }
        } catch (RuntimeException ex) {
            Logger.getLogger(RepositoryManager.class.getName()).log(Level.SEVERE, "Error while exiting", ex);
        } finally {
            dispose();
            System.exit(0);
        }
    }

    /**
     * @return the views of the repository sources
     */
    public List<RepositorySourceView> getViews() {
        return Collections.unmodifiableList(views);
    }

    /**
     * Shows the view and lets the user create a repository in it.
     *
     * @param view the view of the source to create the repository in
     */
    public void createRepository(RepositorySourceView view) {
        view.requestCreate();
        tabs.setSelectedComponent(view);
    }

    /**
     * Shows the view of the source and opens a repository of it.
     *
     * @param source a server name, or "[local]" for the local repositories
     * @param repositoryName the name of the repository
     */
    public void openRepository(String source, String repositoryName) {
        RepositorySourceView view = null;
        if (LOCAL_SOURCE.equals(source)) {
            for (RepositorySourceView candidate : views) {
                if (candidate.getModel() instanceof LocalRepositorySourceModel) {
                    view = candidate;
                }
            }
        }
        if (view == null) {
            JOptionPane.showMessageDialog(this,
                    String.format(langBundle.getString("RepositoryManager.sourceNotAvailable"), source),
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        view.requestOpen(repositoryName);
        tabs.setSelectedComponent(view);
    }

    StartPage getStartPage() {
        return startPage;
    }

    /**
     * Activates the view of the selected tab and deactivates the others; the
     * actions stay disabled until the activated view enables them.
     */
    private void selectedTabChanged() {
        Component selected = tabs.getSelectedComponent();
        for (RepositoryActions.ActionID id : RepositoryActions.ActionID.values()) {
            actions.getAction(id).setEnabled(false);
        }
        for (RepositorySourceView view : views) {
            if (view != selected) {
                view.deactivate();
            }
        }
        if (selected instanceof RepositorySourceView) {
            ((RepositorySourceView) selected).activate();
        }
    }
}
