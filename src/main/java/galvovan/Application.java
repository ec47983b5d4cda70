/*
 * Boots and runs the desktop client and manages workspace sessions. run sets system properties and
 * may register a server given on the command line. It then initialises profiles, look and feel and
 * locale, and starts the extension framework while a splash screen shows progress. It ends by
 * calling a continuation; runGUI's continuation builds the shell and opens the repository manager.
 * startupWorkspace builds or reuses the main frame, fills the status bar and reopens models saved
 * by the last session. closeWorkspace saves the open model identifiers, closes pages and then
 * switches workspace or returns to the repository manager; a shared counter and a timer handle
 * nested busy states.
 */
package galvovan;

import com.sun.javafx.webkit.WebConsoleListener;

import galvovan.about.UpdateChecker;
import galvovan.gui.MainFrame;
import galvovan.gui.SplashScreen;
import galvovan.gui.StatusLanguageIcon;
import galvovan.gui.objectinfo.ObjectInfoManager;
import galvovan.language.Babel;
import galvovan.repository.manager.RepositoryManager;
import galvovan.url.CustomURLStreamHandlerFactory;
import galvovan.util.CustomUncaughtExceptionHandler;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.web.WebView;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.cli.CommandLine;
import org.osgi.framework.Bundle;
import org.xml.sax.SAXException;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.update.AutoExtensionUpdater;
import se.pelrabex.extender.update.Extension;
import se.pelrabex.extender.update.ExtensionComplianceChecker;
import se.pelrabex.extender.update.ExtensionManager;
import se.pelrabex.extender.update.ExtensionManagerException;
import se.pelrabex.extender.update.gui.FoundUpdatesDialog;
import se.pelrabex.extender.update.gui.InstallCallback;
import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.datasources.DataSourceFactory;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.ShellAction;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.mt.gui.Grid;
import se.pelrabex.mt.gui.Margin;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.proxy.ProxySetup;
import se.pelrabex.mt.settings.ServerSettingsManager;
import se.pelrabex.mt.shell.DefaultShellActions;
import se.pelrabex.mt.shell.binder.BinderImpl;
import se.pelrabex.mt.shell.binder.WorkspaceStartPage;
import se.pelrabex.mt.shell.modeling.impl.ModelingPage;
import se.pelrabex.mt.tools.Version;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.tools.graphics.GraphicsUtil;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.laf.PelrabexLookAndFeel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.rootpane.PelrabexRootPaneUI;
import se.pelrabex.profiles.DefaultProfiles;
import se.pelrabex.sun.proprietary.SwingWorkerThreadPool;

/**
 * Every member is static, so the shell, main frame, splash screen and wait-cursor counter are
 * shared by the whole process.
 */
public class Application {

    private static final Logger LOG = Logger.getLogger(Application.class.getName());

    /**
     * Name of the system property read by getBaseUrl; when it is unset, getBaseUrl and
     * getBaseUrlUuid are both empty and run skips logging them.
     */
    public static final String BASE_URL_PROPERTY = "2c8.base.url";

    /**
     * Assigned in run; tryToCloseWorkspace and resolveInstalled read their dialog texts from it,
     * so they depend on run having executed first.
     */
    private static ResourceBundle langBundle;
    /**
     * Created only inside runGUI's continuation; a run without it leaves this null, so open, the
     * wait-cursor runnables and startupWorkspace all rely on runGUI having been used.
     */
    private static ShellImpl shell;

    ///////////////////
    /// version numbers
    ///////////////////

    private static final boolean IS_BETA = false;
    /**
     * The beta and release-candidate numbers are passed to Version together with their flags; with
     * both flags false here, only the major, minor and tiny parts describe the release.
     */
    private static final int BETA_VERSION = 0;

    private static final boolean IS_RELEASE_CANDIDATE = false;
    private static final int RELEASE_CANDIDATE_VERSION = 0;

    private static final int MAJOR_VERSION = 5;
    private static final int MINOR_VERSION = 0;
    private static final int TINY_VERSION = 16;

    /**
     * Built once at class load; getVersionName exposes its string form, and run publishes that
     * string as a system property and passes it to the extension framework.
     */
    private static final Version VERSION = new Version(MAJOR_VERSION, MINOR_VERSION, TINY_VERSION,
        IS_BETA, IS_RELEASE_CANDIDATE, BETA_VERSION, RELEASE_CANDIDATE_VERSION);

    /**
     * Read once; each platform flag below lower-cases it and tests a prefix, so for example
     * "Windows 11" becomes "windows 11" and sets WINDOWS.
     */
    private static final String OS_NAME =java.lang.System.getProperty("os.name");
    public static final boolean MAC_OS_X = OS_NAME.toLowerCase().startsWith("mac os x") ||
            OS_NAME.toLowerCase().startsWith("darwin");

    /**
     * The && short-circuits, so retina detection is queried only when the macOS flag is already
     * true.
     */
    public static final boolean MAC_RETINA = MAC_OS_X && GraphicsUtil.isRetinaDisplay();

    public static final boolean LINUX = OS_NAME.toLowerCase().startsWith("linux");
    public static final boolean WINDOWS = OS_NAME.toLowerCase().startsWith("windows");

    /**
     * Build number kept apart from VERSION and returned only through getClientBuild.
     */
    private static final int CLIENT_BUILD = 5013;

    private static MainFrame mainFrame;

    /**
     * Returned by isTerminating; startupWorkspace resets it to false whenever it shows the frame
     * for a newly opened workspace.
     */
    private static boolean mIsTerminating = false;

    /**
     * Set to true by run as soon as the remote option is seen, before the server entry is created,
     * so it stays true even if loading the server settings fails.
     */
    private static boolean commandLineServer = false;

    /**
     * Nesting depth of busy requests. It is read and changed only inside runnables executed on the
     * event dispatch thread and in the Swing timer's callback, which also runs there.
     */
    private static Integer waitCursorInvocationCount = 0;
    /**
     * Created only when run is called with isGUI true; every progress callback that repaints it
     * checks isGUI first.
     */
    private static SplashScreen splash;

    /**
     * Empty until runGUI's continuation has created the shell.
     */
    public static Optional<Shell> getShell() {
        return Optional.ofNullable(shell);
    }

    private static MTStore getStore() {
        return ExtensionFramework.getStore();
    }

    /**
     * Delegates to the shell, so runGUI must have created it first.
     */
    public static void open(MTModelHeader model) {
        shell.open(model);
    }

    /**
     * Opens the symbol through the shell's edit call with zero for both numeric arguments and an
     * empty string.
     */
    public static void open(MTSymbolHeader symbol) {
        shell.edit(symbol, 0, 0, "");
    }

    /**
     * Expands the header off the event thread. done() then runs on the event thread and offers the
     * document to every registered EditorFactory. Each factory whose support reports isSupporting
     * starts an editor, so several editors can open for one document.
     */
    public static void open(final MTDocumentHeader document) {
        new SwingWorker<MTDocument, Void>() {

            @Override
            protected MTDocument doInBackground() throws Exception {
                return document.expand();
            }

            @Override
            protected void done() {
                try {
                    MTDocument doc = get();
                    for (EditorFactory factory : ExtensionFramework.getServices(EditorFactory.class)) {
                        EditSupport support = factory.getSupport(doc, "");
                        if (support.isSupporting()) {
                            factory.getEditor(support).startEdit(support, 0, 0);
                        }
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    // Interruption or a failure in expand is rethrown unchecked on the event
                    // thread, and no editor opens.
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }

    public static void displayWaitCursor() {
        displayWaitCursor(false);
    }

    /**
     * When block is true and the caller is off the event thread, invokeAndWait makes the caller
     * wait until the counter is raised; errors there are only logged. On the event thread the
     * runnable runs directly, whatever the value of block.
     */
    private static void displayWaitCursor(boolean block) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Before the main frame exists the request is ignored entirely, and a matching
                // hideWaitCursor is ignored for the same reason, so the pair stays balanced.
                if (getMainFrame() != null) {
                    // Only the step from 0 to 1 turns the shell busy. With two displays and one
                    // hide, the count drops to 1 and the shell stays busy.
                    if (waitCursorInvocationCount == 0) {
                        shell.setBusy(true);
                    }
                    waitCursorInvocationCount++;
                }
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            if (block) {
                try {
                    SwingUtilities.invokeAndWait(runnable);
                } catch (InterruptedException | InvocationTargetException ex) {
                    Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                SwingUtilities.invokeLater(runnable);
            }
        }
    }

    /**
     * Fires every 800 ms once started. It hides the glass pane and stops only if the count is
     * still at or below zero, so a new busy request made during the delay keeps the pane up.
     * returnToRepositoryManager also hangs a one-shot listener on this same timer.
     */
    private static Timer hideWaitCursorTimer = new Timer(800, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (waitCursorInvocationCount <= 0) {
                hideWaitCursorTimer.stop();
                getMainFrame().setGlassPaneVisible(false);
            }
        }
    });

    private static StatusLanguageIcon languageIcon;

    /**
     * Mirror of displayWaitCursor, but always asynchronous when called off the event thread,
     * because it never uses invokeAndWait.
     */
    public static void hideWaitCursor() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (getMainFrame() != null) {
                    // Decrementing before the test means that only the last outstanding request
                    // clears the busy state.
                    waitCursorInvocationCount--;
                    if (waitCursorInvocationCount <= 0) {
                        shell.setBusy(false);
                        // Clamps the count so that extra hides cannot drive it negative: a count
                        // of 0 hidden once becomes -1 and is reset to 0.
                        waitCursorInvocationCount = 0;
                        // The glass pane is not hidden here; the timer hides it on a later tick,
                        // and only if no new busy request arrived in between.
                        hideWaitCursorTimer.start();
                    }
                }
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Null until startupWorkspace first builds the frame; several methods test for null to tell
     * whether a workspace UI exists.
     */
    public static MainFrame getMainFrame() {
        return mainFrame;
    }

    /*
     * methods returning version information
     */
    public static Version getVersion() {
        return VERSION;
    }

    public static int getClientBuild() {
        return CLIENT_BUILD;
    }

    public static String getVersionName() {
        return VERSION.toString();
    }

    /**
     * Looks the activation service up in the extension framework each time it is called; nothing
     * is cached.
     */
    public static Activation getActivation() {
        return ExtensionFramework.<Activation>getService(Activation.class);
    }

    /**
     * Calls run in GUI mode with a continuation. The continuation runs on run's calling thread
     * after the extension framework has started and the demo and repository settings are applied.
     */
    public static void runGUI(final CommandLine cmd, final AppData appData) {
        run(true, appData, cmd, new Runnable() {
            @Override
            public void run() {
                // The shell is built with the language bundle that Babel holds after run has set
                // up the locale.
                shell = new ShellImpl(false, Babel.getInstance().getLanguageBundle());

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // The web console listener is registered on the JavaFX thread through
                        // Platform.runLater. Console messages from embedded web views are logged
                        // as warnings, with their source and line appended.
                        Platform.runLater(() -> WebConsoleListener.setDefaultListener(new WebConsoleListener() {
                            @Override
                            public void messageAdded(WebView webView, String message,
                                int lineNumber, String sourceId) {
                                Logger.getLogger(PelrabexLookAndFeel.class.getName()).log(Level.WARNING,
                                    message + ", " + sourceId + " on line [" + lineNumber + "]");
                            }
                        }));
                        // The splash shown by run is hidden here on the event thread, immediately
                        // before the repository manager opens in its place.
                        splash.hide();
                        // The shell is attached to the repository manager frame first;
                        // startupWorkspace later moves it to the main frame.
                        RepositoryManager.instance().open();
                        shell.setShellFrame(RepositoryManager.instance());
                        shell.setGrid(Grid.instance());
                        shell.setMargin(Margin.instance());
                        UpdateChecker.runUpdateCheck(shell);
                    }
                });
            }
        });
    }

    /**
     * Performs startup in a fixed order. Command-line parsing, properties and profiles come before
     * the language bundle and exception handler. Look and feel and locale come before the splash
     * screen. The extension framework starts before the demo-license check, because that check
     * needs the Activation service. cont runs last, on the calling thread.
     */
    public static void run(boolean isGUI, final AppData appData, CommandLine cmd, Runnable cont) {

        Logger.getLogger(AppData.class.getName()).log(Level.INFO,
            "AppData:\n\t2c8.appdata.local={0}\n\t2c8.appdata.roaming={1}",
            new Object[]{java.lang.System.getProperty("2c8.appdata.local"),
                java.lang.System.getProperty("2c8.appdata.roaming")});

        // On macOS the dock icon is set by reflection, so the code also loads on other platforms;
        // any reflection failure is logged and startup continues.
        if (MAC_OS_X) {
            try {
                Class util = Class.forName("com.apple.eawt.Application");
                Method getApplication = util.getMethod("getApplication");
                Object application = getApplication.invoke(util);
                Class[] params = new Class[1];
                params[0] = Image.class;
                Method setDockIconImage = util.getMethod("setDockIconImage", params);
                URL url = Application.class.getResource("/images/logo_5.png");
                Image image = Toolkit.getDefaultToolkit().getImage(url);
                setDockIconImage.invoke(application, image);
            } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException ex) {
                Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if (LINUX) {
        }
        /*
         * point the openjfx cache dir into the local app data dir
         */
        if(System.getProperty("2c8.appdata.local") != null) {
            // JavaFX's cache goes into an openjfx folder under the local app-data directory.
            // Without that property JavaFX keeps its default location, and only an error is
            // logged.
            Path openjfx = Paths.get(System.getProperty("2c8.appdata.local")).resolve("openjfx");
            Logger.getLogger(Application.class.getName()).log(Level.INFO,"Setting openjfx cache dir to {0}", openjfx);
            System.setProperty("javafx.cachedir", openjfx.toString());
        } else {
            Logger.getLogger(Application.class.getName()).log(Level.SEVERE,
                "could not set openjfx dir, 2c8.appdata.local was null");
        }

        // Let's set the product identifier
        System.setProperty("2c8.product", "modeling-tool");
        System.setProperty("2c8.clientMode", "MODELING_TOOL");

        // Logged under the Main class's logger, not this class's.
        Logger.getLogger(Main.class.getName()).log(Level.INFO, "java.home: {0}", System.getProperty("java.home"));

        // Parse the command line
        if (cmd != null && cmd.hasOption("remote")) {
            // If we should connect to a remote server, let's read the credentials.
            String host = cmd.getOptionValue("host");
            // The port is parsed without a guard, so a missing or non-numeric port value throws
            // NumberFormatException out of run.
            int port = Integer.parseInt(cmd.getOptionValue("port"));

            // SSL defaults to false. When the option is given, Boolean.parseBoolean is
            // case-insensitive, so "TRUE" enables it and any other text disables it.
            boolean ssl = false;
            if (cmd.hasOption("ssl")) {
                ssl = Boolean.parseBoolean(cmd.getOptionValue("ssl"));
            }

            // Username and password default to empty strings when the options are absent.
            String username = "";
            if (cmd.hasOption("username")) {
                username = cmd.getOptionValue("username");
            }

            String password = "";
            if (cmd.hasOption("password")) {
                password = cmd.getOptionValue("password");
            }

            // if remote then add server and fill with user information
            commandLineServer = true;

            // The stored server list is loaded before the new entry is created. The entry is
            // marked non-editable and uses the host both as its name and as its host name.
            try {
                ServerSettingsManager.getInstance().loadServers();

                Server server = ServerSettingsManager.getInstance().createServer();
                server.setDescription("Command line server");
                server.setName(host);
                server.setHostname(host);
                server.setEditable(false);
                server.setHttpPort(port);
                server.setSsl(ssl);
                server.setUsername(username);
                server.setPassword(password);
            } catch (ParserConfigurationException | IOException | SAXException ex) {
                // Parse or I/O failures are only logged, and startup continues without the
                // command-line server entry.
                Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // create application properties
        ApplicationProperties.createProperties();

        // --------------------------------------------------------
        // Setup the default icon theme and core drawables.
        // --------------------------------------------------------

        System.setProperty("mt.icon.theme", ApplicationProperties.getProperty("iconTheme", "O_COLLECTION"));
        // The icon theme and core drawables come from the application properties, with the shown
        // defaults used when a key is absent.
        System.setProperty("mt.core.drawables", ApplicationProperties.getProperty("coreDrawables", "mt-core-drawables"));

        // --------------------------------------------------------
        // create default profile
        // --------------------------------------------------------
        new DefaultProfiles().loadDefaultProfiles();

        // Setup our own URLStreamHandlers.
        URL.setURLStreamHandlerFactory(new CustomURLStreamHandlerFactory());

        // --------------------------------------------------------
        // create central application profile "du jour"
        // --------------------------------------------------------
        ApplicationProfileDudemeister.initProfile();

        // Fetched after the profile has been initialised and before the exception handler and
        // dialogs that use it.
        langBundle = Babel.getInstance().getLanguageBundle();

        if (isGUI) {
            // install custom exception handler
            installExceptionHandler();
        }

        // --------------------------------------------------------
        // setting default read timeout to 30sec
        // --------------------------------------------------------
        System.setProperty("sun.net.client.defaultReadTimeout", "30000");

        // --------------------------------------------------------
        // setting up proxy authentication
        // --------------------------------------------------------
        ProxySetup.install(new ApplicationProfileProxySettings());

        // --------------------------------------------------------
        // publish version and gui mode as system properties
        // --------------------------------------------------------
        System.setProperty("2c8.version", Application.getVersionName());
        // Published as a string, "true" or "false", next to the version name.
        System.setProperty("2c8.gui", Boolean.toString(isGUI));

        // --------------------------------------------------------
        // Printing some usefull information
        // --------------------------------------------------------
        Logger.getLogger(Application.class.toString()).log(Level.INFO, "Java information:\n\tvendor: {0}\n\tversion: {1}",
            new Object[]{System.getProperty("java.vendor"), System.getProperty("java.version")});
        Logger.getLogger(Application.class.toString())
            .log(Level.INFO, "Operating System information:\n\tname: {0}\n\tarchitecture: {1}\n\tversion: {2}",
                new Object[]{System.getProperty("os.name"), System.getProperty("os.arch"), System.getProperty("os.version")});
        // Each JVM input argument is logged on its own indented line under a single heading.
        RuntimeMXBean RuntimemxBean = ManagementFactory.getRuntimeMXBean();
        List<String> arguments = RuntimemxBean.getInputArguments();
        StringBuilder sb = new StringBuilder("JVM arguments:");
        for (String arg : arguments) {
            sb.append("\n\t").append(arg);
        }
        Logger.getLogger(Application.class.toString()).log(Level.INFO, sb.toString());

        Logger.getLogger(Application.class.toString()).log(Level.INFO, "User home: {0}", System.getProperty("user.home"));
        Logger.getLogger(Application.class.toString()).log(Level.INFO, "User dir: {0}", System.getProperty("user.dir"));

        // getBaseUrlUuid is present whenever getBaseUrl is, so calling get on it cannot fail
        // inside this branch.
        if(getBaseUrl().isPresent()) {
            Logger.getLogger(Application.class.toString()).log(Level.INFO, "Base URL: {0}", getBaseUrl().get());
            Logger.getLogger(Application.class.toString()).log(Level.INFO, "Base URL UUID: {0}", getBaseUrlUuid().get());
        }

        // --------------------------------------------------------
        Logger.getLogger(Application.class.toString()).log(Level.INFO, "Initializing LAF...");
        // --------------------------------------------------------
        // LAF needs to be set up for
        // * extensions maybe need
        // * UI components
        // --------------------------------------------------------
        UISwingUtils.initLAF(ApplicationProfileDudemeister.instance().isInternationalFont());
        // The locale is applied after the look and feel is initialised and before any splash or
        // shell component is created.
        setLocale();

        // --------------------------------------------------------
        // Adjust the swing worker thread pool size.
        // --------------------------------------------------------
        SwingWorkerThreadPool.fixSwingWorkerThreadPoolSize();

        /*
         List of modules that are specific to the Modeling Tool and whose
         startup is tracked for the progress indicator.
         */
        List<String> modules = new ArrayList<>(Arrays.asList(
            "common-resource-bundle",
            "activation",
            "mt-data-sources",
            "tpp2",
            "mt-store",
            "content-selectors",
            "core-drawables",
            "core-models",
            "drawable",
            "measurement",
            "model-tree",
            "modeling-tool-ui",
            "mt-repository-session",
            "renderer",
            "router",
            "tools",
            "xml-serializer"));
        // Each expected service adds one step to the progress total when the framework reports it
        // started.
        List<ExtensionFramework.ExpectedService> expectedServices = new ArrayList<>(Arrays.asList(
            new ExtensionFramework.ExpectedService(Activation.class.getName(), "Activation"),
            new ExtensionFramework.ExpectedService(DataSourceFactory.class.getName(), "Data Source Factory"),
            new ExtensionFramework.ExpectedService(MTConnectionFactory.class.getName(), "Connection Factory"),
            new ExtensionFramework.ExpectedService(MTStore.class.getName(), "Store"),
            new ExtensionFramework.ExpectedService(MTImportService.class.getName(), "Import Service")
        ));

        // Progress counts the installing and the starting of each expected
        // module, plus each expected service that has started.
        AtomicInteger expectedProgress = new AtomicInteger(0);
        // With the 17 listed modules and 5 expected services this is 17 × 2 + 5 = 39 steps: each
        // module counts once when installed and once when started.
        final int totalProgress = modules.size() * 2 + expectedServices.size();

        // --------------------------------------------------------
        // Setup the splash screen with a progress indicator.
        // --------------------------------------------------------
        if (isGUI) {
            // Turns the step count into a whole percentage; for example, 13 of 39 gives 33.33,
            // which the int cast truncates to 33.
            splash = new SplashScreen(() -> (int) (((double) expectedProgress.get() / totalProgress) * 100.0));
            splash.show();
        }
        // Taken from the active profile and passed to the framework start.
        boolean useMessenger = ApplicationProfileDudemeister.instance().isUseMessenger();
        // The anonymous callbacks run as the framework reports progress. The three counting
        // callbacks share expectedProgress with the splash supplier and repaint the splash only in
        // GUI mode.
        ExtensionFramework.start(Application.getVersionName(), useMessenger, modules, expectedServices, new ExtensionFramework.StartProgress() {
            private final String LOGGER_NAME = "SetupLogger";
            private final Logger logger = Logger.getLogger(LOGGER_NAME);

            // Matches by substring against any listed module, so a bundle name such as
            // "x.mt-store.impl" counts for "mt-store".
            private boolean contains(Collection<String> names, String bundle) {
                return names.stream().anyMatch(n -> bundle.contains(n));
            }

            @Override
            public void framework(int percent, String message) {
                logger.log(Level.INFO, message);
            }

            @Override
            public void installing(int percent, String bundle) {
                // Installation steps are counted only in GUI mode, because only the splash
                // consumes the count.
                if (isGUI && contains(modules, bundle)) {
                    expectedProgress.incrementAndGet();
                    splash.repaint();
                }

                logger.log(Level.FINE, "Installing " + bundle);
            }

            @Override
            public void starting(int percent, String bundle) {
                if (contains(modules, bundle)) {
                    if (isGUI) {
                        expectedProgress.incrementAndGet();
                        splash.repaint();
                        // When an expected bundle whose name contains "activation" starts in GUI
                        // mode, startup blocks on join until the high-DPI icon cache has finished
                        // initialising.
                        if(bundle.contains("activation")) {
                            HiDpiIcon.initializeCache().join();
                        }
                    }
                    logger.log(Level.FINE, "Starting expected " + bundle);
                } else {
                    logger.log(Level.FINE, "Starting " + bundle);
                }
            }

            // Counts one step per expected service, matching the expectedServices.size() term in
            // the total.
            @Override
            public void expectedServiceStarted(String name) {
                if (isGUI) {
                    expectedProgress.incrementAndGet();
                    splash.repaint();
                }
                logger.log(Level.FINE, "{0} found", name);
            }

            @Override
            public void waitingForExpectedService(String name) {
                logger.log(Level.FINE, "Waiting for {0}...", name);
            }

            // Once startup is fully complete, the extension update check runs on its own thread.
            @Override
            public void startupFullyCompleted() {
                checkForExtensionUpdates();
            }
        });

        //////////////////////////////////
        // profile for demo installations
        //////////////////////////////////

        if (ExtensionFramework.getService(Activation.class).isDemoLicense()) {
            // The demo check runs after the framework has started, because the Activation service
            // is only available from it. It both publishes a property and switches the profile.
            System.setProperty("2c8.demo-license", "true");
            ApplicationProfileDudemeister.useDemoProfile();
        }

        //////////////////////////////////
        // configure behaviour for the repository
        //////////////////////////////////
        RepositoryConfigurationDudemeister.init(ExtensionFramework.getStore());

        // The continuation is the final step; in GUI mode it creates the shell.
        cont.run();
    }

    /**
     * When switchWorkspace is true, the frame already shows this repository. The method then skips
     * closing the repository manager, installing tabs and sidebars, replacing the language icon,
     * reattaching the shell and showing the frame. It always refreshes the status-bar texts,
     * rebuilds the menu bar and reopens pages. The returned future comes from openPages.
     */
    public static CompletableFuture<Boolean> startupWorkspace(boolean switchWorkspace, boolean singleWorkspace) {
        // Close the repository manager
        if(!switchWorkspace)
            RepositoryManager.instance().close();
        MTStore store = getStore();

        // --------------------------------------------------------
        // Setup the main frame
        // --------------------------------------------------------
        if (mainFrame == null) {

            // The frame and its listeners are created only on the first call; later calls reuse
            // them, so the window and language listeners are registered once.
            mainFrame = new MainFrame(shell.getShellActions());
            // A close click does nothing by itself; the listener below routes it through
            // tryToCloseWorkspace, which can refuse while actions are running.
            mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            shell.initModeling(mainFrame);
            // setup right hand panes
            Dimension treeDimension = new Dimension(150, 600);

            // Initial size passed to the object info panes: 150 wide and 600 high.
            ObjectInfoManager.instance().init(treeDimension);

            // center the Modeling Tool frame
            determineFrameLocation();

            // Register listener to handle the close button.
            mainFrame.addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosing(WindowEvent aEvent) {
                    tryToCloseWorkspace();
                }
            });

            // Of the four callbacks, only a language change acts: it repaints the frame so that
            // its texts follow the new language.
            store.addLanguageListener(new MTLanguageListener() {

                @Override
                public void languageAdded(MTLanguage aLanguage) {
                }

                @Override
                public void languageEdited(MTLanguage aLanguage) {
                }

                @Override
                public void languageRemoved(MTLanguage aLanguage) {
                }

                @Override
                public void languageChanged(MTLanguage aOldLanguage,
                    MTLanguage aNewLanguage) {
                    if (mainFrame != null) {
                        getMainFrame().repaint();
                    }
                }
            });

            // install needed icons etc.
            mainFrame.initAppearance();
        }

        // Tabs and sidebars are initialised only when a workspace is opened from the repository
        // manager, not on a workspace switch.
        if (!switchWorkspace) {
            mainFrame.installPropertiesTab();
            mainFrame.initializeSidebars();
        }

        // Any earlier language icon is removed and disposed before a new one is created, so only
        // one icon is on the status bar.
        if (!switchWorkspace) {
            if (languageIcon != null) {
                getMainFrame().getStatusBar().removeIcon(languageIcon);

                languageIcon.dispose();
                languageIcon = null;
            }

            getMainFrame().getStatusBar().showIcon(languageIcon = new StatusLanguageIcon(store, shell));
        }

        MTUser user = store.getCurrentUser();
        // The user, repository and workspace texts are refreshed on every call, including
        // switches, because the workspace title changes on a switch.
        getMainFrame().getStatusBar().showText("current-user", user.getFullName());

        String repo = store.getCurrentRepository().getTitle();
        getMainFrame().getStatusBar().showText("current-repo", repo);

        String ws = store.getCurrentWorkspace().getTitle();
        // A workspace titled "Default" removes the workspace entry from the status bar; any other
        // title is shown there.
        if ("Default".equals(ws)) {
            getMainFrame().getStatusBar().removeText("current-workspace");
        } else {
            getMainFrame().getStatusBar().showText("current-workspace", ws);
        }

        // attach the frame to the shell (could have been in another frame)
        if (!switchWorkspace) {
            shell.setShellFrame(mainFrame);
        }

        // The menubar depends on the profile.
        shell.setupMenuBar(mainFrame, switchWorkspace, singleWorkspace);

        // The about action may be absent from the current shell actions. In that case the
        // root-pane icon gets no action, and the cast below is never reached.
        ShellAction aboutAction = shell.getShellActions().getAction(DefaultShellActions.ActionID.ABOUT_DIALOG);
        // The cast requires the frame's root pane UI to be the look and feel's own root pane
        // class; with any other UI it throws ClassCastException.
        if(aboutAction != null) {
            ((PelrabexRootPaneUI)mainFrame.getRootPane().getUI()).setIconAction(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    aboutAction.run();
                }
            });
        }

        // The frame is placed relative to the repository manager window, which overrides the
        // centring done by determineFrameLocation on first creation.
        if(!switchWorkspace) {
            mainFrame.setTitle("2c8 Modeling Tool");
            // show frame
            mainFrame.setLocationRelativeTo(RepositoryManager.instance());
            mainFrame.setVisible(true);
            // Visible again, so the terminating flag is cleared.
            mIsTerminating = false;
        }
        // Pages open asynchronously, so callers must use the returned future to learn when models
        // are open or failed.
        return openPages();
    }

    public static Optional<String> getBaseUrl() {
        return Optional.ofNullable(java.lang.System.getProperty(BASE_URL_PROPERTY, null));
    }

    /**
     * nameUUIDFromBytes gives a version 3, MD5-based UUID, so the same URL string always yields
     * the same identifier. getBytes uses the platform default charset.
     */
    public static Optional<String> getBaseUrlUuid() {
        // a name based identifier derived from the baseUrl
        return getBaseUrl().map(
                baseUrl -> UUID.nameUUIDFromBytes(baseUrl.getBytes()).toString()
        );
    }

    public static boolean isCommandLineServer() {
        return commandLineServer;
    }

    public static boolean isTerminating() {
        return mIsTerminating;
    }

    /**
     * Tears down only what the framework started: the data source of an active connection, then
     * the message service, then the framework itself. The exit in finally ends the process with
     * status 1 even if a close step throws.
     */
    public static void shutDownWithError() {
        // Close what has been started, then exit with an error code
        try {
            if (ExtensionFramework.isStarted()) {
                // Close any active connection.
                MTConnection conn = getStore().getConnection();
                if (conn != null) {
                    conn.getDataSource().close();
                }

                MessageService messageService = ExtensionFramework.getService(MessageService.class);
                if (messageService != null) {
                    messageService.dispose();
                }

                ExtensionFramework.close();
            }
        } finally {
            java.lang.System.exit(1);
        }
    }

    /**
     * Entry point for the window close button. While status-bar actions are running it shows an
     * error dialog and keeps the workspace open; otherwise it closes with saving and without
     * exiting.
     */
    public static void tryToCloseWorkspace() {
        if (getMainFrame() != null && getMainFrame().getStatusBar().isRunningActions()) {
            // joining adds the prefix and suffix once around the whole list, so running actions
            // "Saving" and "Export" become "Saving, Export" inside a single pair of quotes.
            final String listOfRuningActions = getMainFrame().getStatusBar().getRunningActionDescriptions().stream()
                .collect(Collectors.joining(", ", /*prefix*/ "\"", /*suffix*/ "\""));
            final String msg = String.format(langBundle.getString("Application.canNotCloseMessage"), listOfRuningActions);
            JOptionPane.showMessageDialog(getMainFrame(),
                msg,
                langBundle.getString("Application.canNotCloseTitle"),
                JOptionPane.ERROR_MESSAGE);
        } else {
            closeWorkspace(true, false);
        }
    }

    /**
     * Closes without switching to a new workspace, so the later step returns to the repository
     * manager.
     */
    public static synchronized void closeWorkspace(final boolean saveChanges, final boolean exitApplication) {
        closeWorkspace(saveChanges, exitApplication, null);
    }

    /**
     * Synchronized so that two close requests cannot interleave. There are three cases: running
     * actions log an error and return; a visible frame saves the session and closes pages;
     * otherwise only the exit request is honoured.
     */
    public static synchronized void closeWorkspace(final boolean saveChanges, final boolean exitApplication, final MTWorkspace newWorkspace) {
        if (getMainFrame() != null && getMainFrame().getStatusBar().isRunningActions()) {
            LOG.log(Level.SEVERE, "Could not close workspace because the status bar has running actions: {0}", getMainFrame().getStatusBar().getRunningActionDescriptions());
            return;
        } else if (getMainFrame() != null && getMainFrame().isVisible()) {

            // Built first but started only from the closeAllPages callback. Switching or returning
            // therefore happens after all pages have closed, and it runs off the event thread,
            // which returnToRepositoryManager needs because it calls invokeAndWait.
            final Thread exitThread = new Thread() {

                @Override
                public void run() {
                    if (newWorkspace != null) {
                        switchWorkspace(newWorkspace, false);
                    } else {
                        returnToRepositoryManager(exitApplication);
                    }
                }

            };

            // Records the identifiers of open modeling pages before any page is closed; once
            // closeAllPages has run, they could no longer be found.
            Runnable swingRunner = new Runnable() {

                @Override
                public void run() {
                    // Each identifier is followed by a semicolon, for example "u1;u2;".
                    // parseOpenedModelsProperty splits on that separator when the workspace opens
                    // again.
                    StringBuilder builder = new StringBuilder("");

                    // With session saving off, the builder stays empty, so an empty string
                    // replaces any previously saved list.
                    if (ApplicationProfileDudemeister.instance().isSaveSession()) {
                        for (Page p : mainFrame.getBinder().findAllPages()) {
                            if (p instanceof ModelingPage) {
                                String uuid = ((ModelingPage) p).getModelingModel().getModelData().getUUID();
                                builder.append(uuid);
                                builder.append(";");
                            }
                        }
                    }

                    // Written only when a repository connection exists; otherwise the saved list
                    // is left unchanged.
                    Optional.ofNullable(getStore().getRepositoryConnection())
                        .ifPresent(conn -> conn.setStringProperty("openedModelsUUID", builder.toString()));
                }
            };

            // invokeAndWait makes sure the property is written before the pages start closing
            // below; a failure there is only logged and closing goes on.
            if (SwingUtilities.isEventDispatchThread()) {
                swingRunner.run();
            } else {
                try {
                    SwingUtilities.invokeAndWait(swingRunner);
                } catch (InterruptedException | InvocationTargetException ex) {
                    Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            ((BinderImpl) getMainFrame().getBinder()).closeAllPages(
                saveChanges,
                new Runnable() {
                    @Override
                    public void run() {
                        // Runs once closeAllPages has finished closing the pages.
                        exitThread.start();
                    }
                },
                true,
                true);
        } else {
            // With no visible frame there is no session to save, so only an exit request has an
            // effect.
            if (exitApplication) {
                RepositoryManager.instance().exit();
            }
        }
    }

    /**
     * Runs on a new thread so that compliance checks, downloads and dialogs do not hold up the
     * startup callback. Every path ends in resolveInstalled, apart from an exception, which is
     * logged as a warning.
     */
    private static void checkForExtensionUpdates() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Bundles that the compliance checker reports as out of date; resolveInstalled
                    // later removes the ones updated here.
                    List<Bundle> needsUpdate = new ExtensionComplianceChecker().checkAll();
                    List<Bundle> updated = new ArrayList<>();
                    AutoExtensionUpdater aeu = new AutoExtensionUpdater();
                    // Automatic installation depends on the profile, independent of the update
                    // property below.
                    if(ApplicationProfileDudemeister.instance().isPluginAutoInstallExtensions())
                        aeu.install();
                    // Update checks are on unless the property is set to false. With checks off,
                    // or when the check returns null, updated stays empty and every non-compliant
                    // bundle goes to resolveInstalled.
                    if (ApplicationProperties.getBoolean("extension.update.auto", true)) {
                        List<ExtensionManager.UpdateInfo> extVer = aeu.check();
                        // No updates are available, so the remaining non-compliant bundles go
                        // straight to resolution.
                        if ((extVer != null) && extVer.isEmpty()) {
                            resolveInstalled(needsUpdate, updated);
                            return;
                        } else if ((extVer != null) && !extVer.isEmpty()) {
                            if (ApplicationProperties.getBoolean("extension.update.auto.install", false)) {
                                // Collects the extension of each update found and installs them
                                // all without asking the user.
                                List<Extension> extensions = Arrays.asList(extVer.stream().map(ExtensionManager.UpdateInfo::getExtension).collect(Collectors.toList()).toArray(new Extension[1]));
                                updated = aeu.update(extensions);
                                // If any out-of-date bundle is missing from the updated list,
                                // hideAll is called once and the loop stops.
                                for (Bundle b : needsUpdate) {
                                    if (!updated.contains(b)) {
                                        aeu.hideAll();
                                        break;
                                    }
                                }

                            } else {
                                // Without auto-install, the user is shown the updates found, and
                                // the bundles updated through the dialog are taken from it
                                // afterwards.
                                FoundUpdatesDialog fud = new FoundUpdatesDialog(null, extVer);
                                fud.setLocationRelativeTo(null);
                                fud.setVisible(true);
                                updated = fud.getUpdated();
                            }
                        }
                    }
                    resolveInstalled(needsUpdate, updated);
                } catch (Exception ex) {
                    Logger.getLogger(Application.class.getName()).log(Level.WARNING, "Could not install/update automatically", ex);
                }
            }
        }.start();
    }

    /**
     * Resolves installed bundles on application start. May try to update them,
     * or uninstall them completely.
     *
     * @param needsUpdate bundles that are out of date
     * @param updated bundles that have already been updated
     * @throws ExtensionManagerException if the extension manager fails
     */
    private static void resolveInstalled(List<Bundle> needsUpdate, List<Bundle> updated) throws ExtensionManagerException {
        // Removes the updated bundles from needsUpdate in place, which changes the caller's list.
        // If any remain, the user is asked to try to fix them. Bundles with an update are updated;
        // those without one, or whose update failed, are offered for uninstall in a second dialog.
        ExtensionManager em = new ExtensionManager(ApplicationProfileDudemeister.instance().getPluginUpdateServer());
        needsUpdate.removeAll(updated);
        if (!needsUpdate.isEmpty()) {
            int answer = JOptionPane.showConfirmDialog(null, String.format(langBundle.getString("At_least_one_of_the_extensions_are_out_of_date_and_can_not_be_started.Would_you_like_to_2c8_Modeling_Tool_to_try_to_resolve_the_problem?")),
                langBundle.getString("Extensions_out_of_date"),
                JOptionPane.YES_NO_OPTION);
            if (answer == JOptionPane.YES_OPTION) {
                AutoExtensionUpdater aeu = new AutoExtensionUpdater();
                List<Extension> updateable = new ArrayList<>();
                List<Bundle> others = new ArrayList<>();
                // Splits the bundles by whether the update server knows an update for them. For
                // example, of A, B and C, only A and B may have update info, so C goes straight to
                // others.
                for (Bundle b : needsUpdate) {
                    Extension ext = em.createExtensionFromBundle(b);
                    if (em.getUpdateInfo(ext).isPresent()) {
                        updateable.add(ext);
                    } else {
                        others.add(b);
                    }
                }
                List<Bundle> updatedSuccessfully = aeu.update(updateable);
                // Continuing the example, if updating A and B succeeds only for A, then B is added
                // and others becomes [C, B]. The contains check keeps C from being added twice.
                for (Bundle b : needsUpdate) {
                    if (!updatedSuccessfully.contains(b) && !others.contains(b)) {
                        others.add(b);
                    }
                }
                if (!others.isEmpty()) {
                    StringBuilder names = new StringBuilder();
                    for (Bundle b : others) {
                        Extension ext = em.createExtensionFromBundle(b);
                        // Each name goes on its own "  - " line after a CRLF, with a final CRLF,
                        // and the result fills the %s in the second dialog text.
                        names.append("\r\n");
                        names.append("  - ").append(ext.getName());
                    }
                    names.append("\r\n");

                    int answer2 = JOptionPane.showConfirmDialog(null, String.format(langBundle.getString("No_updates_could_be_found_for_the_following_extensions:_%s_Do_you_want_to_uninstall_these?"), names),
                        langBundle.getString("No_suitable_updates_found"),
                        JOptionPane.YES_NO_OPTION);
                    if (answer2 == JOptionPane.YES_OPTION) {
                        for (Bundle b : others) {
                            // Uninstalls with a callback that ignores all progress events.
                            em.uninstall(b, new InstallAdapter());
                        }
                    }
                }
            }
        }
    }

    /**
     * Callback whose methods all do nothing, passed where progress reports are not needed.
     */
    private static class InstallAdapter implements InstallCallback {

        @Override
        public void extensionDownloading(Extension ex, long bytesRead, long totalBytes) {
        }

        @Override
        public void extensionDownloaded(Extension ex, File bundleJarFile) {
        }

        @Override
        public void extensionBackuped(Extension ex, File backupPath) {
        }

        @Override
        public void extensionUpdated(Extension ex, File bundleJarFile) {
        }

        @Override
        public void extensionInstalled(Extension ex, File bundleJarFile) {
        }

        @Override
        public void extensionUninstalled(Extension ex) {
        }
    }

    /**
     * Delegates to Babel, which holds the language bundle that run reads right after this.
     */
    private static void setLocale() {
        // Apply the default locale.
        Babel.getInstance().setDefaultLocale();
    }

    /**
     * Closes the current model connection, then calls the repository manager.
     *
     * @param exit whether to exit instead of reopening the repository manager
     */
    private static void returnToRepositoryManager(final boolean exit) {

        // set the wait icon now
        displayWaitCursor(true);

        // The blocking wait cursor makes sure the count is raised before the connection closes.
        // The frame size is stored and the navigation bar cleared on the event thread, with
        // invokeAndWait, so this method must run off the event thread. Any failure is only logged,
        // and finally still schedules the return.
        try {
            getStore().getConnection().close();
            SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    mainFrame.storeWindowSize();
                    mainFrame.clearNavigationBar();
                }
            });

        } catch (Exception ex) {
            Logger.getLogger(Application.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // This listener does not run at once: it waits for the wait-cursor timer, which starts
            // when hideWaitCursor brings the count to zero. It hides the frame, then either exits
            // or reopens the repository manager with the frame. It disposes the shell actions,
            // reattaches the shell and then removes itself, so later timer runs do not repeat it.
            ActionListener showRepository = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {

                    mainFrame.setVisible(false);
                    if (exit) {
                        RepositoryManager.instance().exit();
                    } else {
                        RepositoryManager.instance().open(mainFrame);
                    }

                    shell.getShellActions().dispose();

                    shell.setShellFrame(RepositoryManager.instance());

                    // run only once
                    hideWaitCursorTimer.removeActionListener(this);
                }
            };
            // The listener is attached before hideWaitCursor, so the timer started by that call
            // already carries it.
            hideWaitCursorTimer.addActionListener(showRepository);
            hideWaitCursor();
        }

        // store application properties
        ApplicationProperties.storeProperties();
    }

    /**
     * Switches to another workspace of the current repository.
     *
     * @param workspace the workspace to switch to
     */
    private static void switchWorkspace(MTWorkspace workspace, boolean singleWorkspace) {
        // Switching to the current workspace does nothing. A workspace from another repository is
        // rejected, because only the repository connection's workspace ID changes here.
        if (workspace.equals(getStore().getCurrentWorkspace())) {
            // already in the requested workspace
            return;
        } else if (workspace.getRepositoryID() != getStore().getCurrentRepository().getID()) {
            throw new IllegalStateException("Cannot switch to a workspace in another repository.");
        }

        // The repository main frame is still visible, so initialize the wait cursor.
        displayWaitCursor(true);

        try {
            // The workspace is set and updated on the repository connection before the UI is
            // rebuilt for it.
            getStore().getRepositoryConnection().setWorkspaceID(workspace.getID());
            getStore().getRepositoryConnection().updateWorkspace();

            // The frame is rebuilt later on the event thread with switchWorkspace true, so it
            // keeps its tabs, sidebars and visibility.
            SwingUtilities.invokeLater(() -> startupWorkspace(true, singleWorkspace));
        } finally {
            // In finally, so the display call above is balanced even when the connection calls
            // throw.
            hideWaitCursor();
        }
    }

    /**
     * Adds the workspace start page at index 0. Models saved by the last session are then loaded
     * through a WorkChain and opened by the shell. The future completes with true when they have
     * opened, and exceptionally if loading or opening fails.
     */
    private static CompletableFuture<Boolean> openPages() {
        CompletableFuture<Boolean> pagesOpened = new CompletableFuture<>();

        // add Workspace start page. It is put as the first page.
        Binder binder = ExtensionFramework.getService(Binder.class);
        binder.openAttachedPage(new WorkspaceStartPage(shell.getShellActions(), binder), 0);

        // The make step reads the saved identifiers, keeps the valid ones and collects the
        // matching model headers. send receives either that list or the error.
        WorkChain.start().make(() -> {

            String openedModelsProperty = getStore().getRepositoryConnection().getStringProperty("openedModelsUUID");
            List<String> openedModels = parseOpenedModelsProperty(openedModelsProperty);
            MTIterator<MTModelHeader> it = ExtensionFramework.getStore().getCurrentWorkspace().findModelHeadersByUUID(openedModels);
            List<MTModelHeader> toOpen = new ArrayList<>();
            while (it.hasNext()) {
                MTModelHeader model = it.next();
                toOpen.add(model);
            }
            return toOpen;
        }).send((models, err) -> {
            if (err.isPresent()) {
                pagesOpened.completeExceptionally(err.get());
            } else {
                // The shell's own completion decides the result; an opening failure is forwarded
                // as an exceptional completion.
                shell.openModels(models).whenComplete((opened, ex) -> {
                    if (ex != null) {
                        pagesOpened.completeExceptionally((Throwable) ex);
                    } else {
                        pagesOpened.complete(true);
                    }
                });
            }
        }).done();

        return pagesOpened;
    }

    private static List<String> parseOpenedModelsProperty(String property) {
        // Splits on semicolons and keeps only entries that parse as UUIDs; a null property gives
        // an empty list. For example, "u1;junk;u2;" keeps u1 and u2. Java's split drops the
        // trailing empty entry, and the rest fail to parse and are skipped.
        List<String> uuidStrings = Collections.synchronizedList(new ArrayList<>());
        if (property != null) {
            for (String s : property.split(";")) {
                try {
                    UUID.fromString(s);
                    uuidStrings.add(s);
                } catch (IllegalArgumentException e) {
                    // skip entries that are not valid UUIDs
                }
            }
        }
        return uuidStrings;
    }

    /**
     * Install custom exception handler to handle exceptions happening in the
     * event queue
     */
    private static void installExceptionHandler() {
        // Called from run only in GUI mode, before the extension framework starts. The property
        // names the handler class for exceptions on the AWT event thread.
        java.lang.System.setProperty("sun.awt.exception.handler", CustomUncaughtExceptionHandler.class.getCanonicalName());
        CustomUncaughtExceptionHandler handler = new CustomUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // The default handler covers threads without their own handler; the current thread also
        // gets the instance directly.
        Thread.currentThread().setUncaughtExceptionHandler(handler);
    }

    /**
     * Centers the main frame on the screen.
     */
    private static void determineFrameLocation() {

        // get screen size for proposing size of dialog
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // propose positions of mainFrame as screen size /2
        int width = mainFrame.getWidth();
        int height = mainFrame.getHeight();
        // Centres using the frame's current size; for example, a 1920×1080 screen and a 1200×800
        // frame give x = 360 and y = 140. A frame larger than the screen gets negative offsets.
        int x = (screenSize.width - width) / 2;
        int y = (screenSize.height - height) / 2;

        // set new bounds for mainFrame
        mainFrame.setBounds(x, y, width, height);
    }

}
