package se.pelrabex.extender;

import galvovan.ApplicationProfileDudemeister;
import galvovan.ApplicationProperties;
import galvovan.ApplicationSettingsService;
import galvovan.cli.ExportAllTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.felix.cm.impl.Activator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.component.ComponentConstants;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extender.fop.FOPBundleActivator;
import se.pelrabex.extender.imageexport.EMFImageExporter;
import se.pelrabex.extender.imageexport.EPSImageExporter;
import se.pelrabex.extender.imageexport.PNGImageExporter;
import se.pelrabex.extender.imageexport.SVGImageExporter;
import se.pelrabex.extender.publish.profile.RepositoryPublishProfileLocatorActivator;
import se.pelrabex.extender.services.ConfigStoreImpl;
import se.pelrabex.extender.services.DocumentServiceListener;
import se.pelrabex.extender.services.SidebarListener;
import se.pelrabex.extender.xml.XMLBundleActivator;
import se.pelrabex.extensions.actions.CommandLineTask;
import se.pelrabex.extensions.configuration.ApplicationSettings;
import se.pelrabex.extensions.drawable.DrawableSetting;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.net.Authenticator;
import se.pelrabex.extensions.renderer.ModelDecorator;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.FileInstallListener;
import se.pelrabex.mt.activation.ActivationActivator;
import se.pelrabex.mt.attributes.AttributesActivator;
import se.pelrabex.mt.datasources.DataSourcesActivator;
import se.pelrabex.mt.drawables.DrawablesActivator;
import se.pelrabex.mt.editors.EditorsActivator;
import se.pelrabex.mt.exp.ExportActivator;
import se.pelrabex.mt.gui.DrawableIconFactoryImpl;
import se.pelrabex.mt.imp.ImportActivator;
import se.pelrabex.mt.models.ModelsActivator;
import se.pelrabex.mt.publish.html.HtmlPublishActivator;
import se.pelrabex.mt.publish.report.ReportPublishActivator;
import se.pelrabex.mt.renderer.RendererActivator;
import se.pelrabex.mt.router.RouterActivator;
import se.pelrabex.mt.proxy.ProxySetup;
import se.pelrabex.mt.shell.modeling.impl.decorators.PrefixDecorator;
import se.pelrabex.mt.shell.widgets.WidgetFactoryImpl;
import se.pelrabex.mt.store.StoreActivator;
import se.pelrabex.mt.upload.FolderUploadActivator;

/**
 * Static facade for creating and finding OSGi extensions. This is the central
 * point for bootstrapping OSGi if you have need to use OSGi.
 *
 *
 */
public class ExtensionFramework {
    /**
     * The UUID of the client services plugin.
     */
    public static final String CLIENT_PLUGIN_UUID = "42f2725c-f7e5-41ff-aca7-46abc094862a";
    private static ExtensionFramework extensionFramework;

    private Framework osgi = null;
    private final List<Bundle> systemBundles = Collections
            .synchronizedList(new ArrayList<Bundle>());
    private final File EXT;
    private final File MODULES;

    /**
     * Create an extension framework and publish its extension and module
     * directories as system properties.
     */
    private ExtensionFramework() {
        File local = new File(System.getProperty("2c8.appdata.local"));
        EXT = new File(local, "ext");
        MODULES = new File(System.getProperty("user.dir") + "/modules");

        System.setProperty("2c8.ext", EXT.getAbsolutePath());
        System.setProperty("2c8.modules", MODULES.getAbsolutePath());
    }

    /**
     * Shutdown the extension framework if this instance is used. If there is no
     * current instance, nothing will be done.
     */
    @Override
    public void finalize() {
        try {
            super.finalize();
        } catch (Throwable t) {
            Logger.getLogger(ExtensionFramework.class.getName()).log(
                    Level.WARNING, "", t);
        }

        close();
    }

    /**
     * Remove a bundle listener.
     *
     * @param l Remove a listener for bundle events.
     */
    public static void removeBundleListener(BundleListener l) {
        if (isStarted()) {
            extensionFramework.osgi.getBundleContext().removeBundleListener(l);
        } else {
            throw new IllegalStateException("Extension framework not started.");
        }
    }

    /**
     * Add a bundle listener.
     *
     * @param listener Add a listener for bundle events.
     */
    public static void addBundleListener(BundleListener listener) {
        if (isStarted()) {
            extensionFramework.osgi.getBundleContext()
                    .addBundleListener(listener);
        } else {
            throw new IllegalStateException("Extension framework not started.");
        }
    }

    /**
     * Is the OSGi framework started?
     *
     * @return {@code true} if the framework is started.
     */
    public static boolean isStarted() {
        return extensionFramework != null
                && extensionFramework.osgi != null
                && extensionFramework.osgi.getState() == Bundle.ACTIVE;
    }

    /**
     * Close the extension framework and clear the current extension framework
     * since the currently used framework is terminating.
     */
    public static synchronized void close() {
        if (extensionFramework != null) {
            try {
                Logger.getLogger(ExtensionFramework.class.getName()).log(
                        Level.INFO, "Closing extension framework");
                extensionFramework.osgi.stop();
                extensionFramework = null;
            } catch (Exception e) {
                Logger
                        .getLogger(ExtensionFramework.class
                                .getName())
                        .log(
                                Level.WARNING,
                                "Extension framework could not shut down properly.",
                                e);
            }
        }
    }

    /**
     * Interface for tracking progress in the start up process.
     *
     *
     */
    public static interface StartProgress {

        /**
         * Update the granular and approximated progress of the framework
         * bootstrap.
         *
         * @param percent A number between 0 and 100 indicating approximately
         * how much of the bootstrap is done.
         * @param message Descriptive text of the current state or the operation
         * in progress.
         */
        public void framework(int percent, String message);

        /**
         * Update the granular and approximated progress of the framework in the
         * event of installing and starting with the extension framework.
         *
         * @param percent A number between 0 and 100 indicating approximately
         * how much of the bootstrap is done.
         * @param message Descriptive text of the current state or the operation
         * in progress.
         */
        public void installing(int percent, String message);

        /**
         * Update the granular and approximated progress of the framework in the
         * event of installing and starting with the extension framework.
         *
         * @param percent A number between 0 and 100 indicating approximately
         * how much of the bootstrap is done.
         * @param message Descriptive text of the current state or the operation
         * in progress.
         */
        public void starting(int percent, String message);

        /**
         * Called when a service, registered from the initial provided list of
         * "expected services", has started.
         *
         * @param presentableName The human readable name of the service.
         */
        public void expectedServiceStarted(String presentableName);

        /**
         * Called when a service, registered from the initial provided list of
         * "expected services", is being waited for.
         *
         * @param presentableName The human readable name of the service.
         */
        public void waitingForExpectedService(String presentableName);

        /**
         * All starting of bundles is done.
         */
        public void startupFullyCompleted();
    }

    /**
     * A named service that will be waited for to be initialized during the boot
     * of the plugin framework.
     *
     *
     */
    public static class ExpectedService {

        public final String className;
        public final String presentableName;

        /**
         * A named service that will be waited for to be initialized during the
         * boot of the plugin framework.
         *
         * @param className The name of the service class.
         * @param presentableName The human readable name of the service.
         */
        public ExpectedService(String className, String presentableName) {
            this.className = className;
            this.presentableName = presentableName;
        }
    }

    /**
     * Start the extension framework synchronously. This method starts a
     * bootstrap OSGi framework, the file installer and waits for the expected
     * services to start.
     *
     * @throws IllegalStateException If framework has already been started, or
     * could not start, or an expected service did not start within three
     * minutes.
     */
    public static synchronized void start(String version,
            boolean startMessenger, List<String> prioritizedBundles,
            List<ExpectedService> expectedServices, StartProgress progress)
            throws IllegalStateException {
        if (extensionFramework != null) {
            throw new IllegalStateException("Framework already started");
        }

        progress.framework(0, "Starting extension framework");
        try {
            extensionFramework = new ExtensionFramework();

            progress.framework(17, "Loading properties");
            Map frameworkProperties = loadProperties(version, startMessenger,
                    prioritizedBundles);

            ConfigStoreImpl configStore = new ConfigStoreImpl();
            SidebarListener sl = new SidebarListener();
            DocumentServiceListener dsl = new DocumentServiceListener();
            XMLBundleActivator xml = new XMLBundleActivator();
            DrawableIconFactoryImpl iconFactory = new DrawableIconFactoryImpl();
            WidgetFactoryImpl widgets = new WidgetFactoryImpl();
            RepositoryPublishProfileLocatorActivator profiles = new RepositoryPublishProfileLocatorActivator();
            FOPBundleActivator fop = new FOPBundleActivator();
            Activator osgiConfigurationAdmin = new Activator();

            org.apache.felix.scr.impl.Activator scrActivator = new org.apache.felix.scr.impl.Activator();
            List list = new ArrayList<>();
            list.add(scrActivator);
            list.add(configStore);
            list.add(sl);
            list.add(dsl);
            list.add(xml);
            list.add(new ActivationActivator());
            list.add(new DataSourcesActivator());
            list.add(new StoreActivator());
            list.add(new ImportActivator());
            list.add(new ExportActivator());
            list.add(new HtmlPublishActivator());
            list.add(new ReportPublishActivator());
            list.add(new FolderUploadActivator());
            list.add(new ModelsActivator());
            list.add(new DrawablesActivator());
            list.add(new RouterActivator());
            list.add(new RendererActivator());
            list.add(new AttributesActivator());
            list.add(new EditorsActivator());
            list.add(widgets);
            list.add(iconFactory);
            list.add(profiles);
            list.add(fop);
            list.add(osgiConfigurationAdmin);

            frameworkProperties.put("felix.systembundle.activators", list);

            ServiceLoader<FrameworkFactory> factoryLoader = ServiceLoader
                    .load(FrameworkFactory.class);
            Iterator<FrameworkFactory> it = factoryLoader.iterator();
            if (!it.hasNext()) {
                throw new IllegalStateException(
                        "Could not find any OSGi framework");
            }

            extensionFramework.osgi = it.next().newFramework(
                    frameworkProperties);
            progress.framework(34, "Initializing module framework");
            extensionFramework.osgi.init();

            BundleContext ctxt = extensionFramework.osgi.getBundleContext();

            LinkedHashMap<ServiceTracker, String> trackers = new LinkedHashMap<>();
            expectedServices.forEach(expectedService -> {
                try {
                    Filter filter = ctxt.createFilter("(objectClass="
                            + expectedService.className + ")");
                    ServiceTracker st = new ServiceTracker(ctxt, filter, null);
                    st.open();
                    trackers.put(st, expectedService.presentableName);
                } catch (InvalidSyntaxException e) {
                    throw new RuntimeException(e);
                }
            });

            progress.framework(50, "Module framework initialized (not started)");

            final ServiceRegistration[] sr = new ServiceRegistration[1];
            final CountDownLatch servicesStarted = new CountDownLatch(1);

            FileInstallListener fil = new FileInstallListener() {

                @Override
                public void scanStarted() {
                }

                @Override
                public void scanStopped() {
                    sr[0].unregister();
                    try {
                        servicesStarted.await(3, TimeUnit.MINUTES);
                    } catch (InterruptedException e) {
                        // Startup is reported as completed regardless.
                    } finally {
                        progress.startupFullyCompleted();
                    }
                }

                @Override
                public void installProgress(int percent, String message) {
                    progress.installing(percent, message);
                }

                @Override
                public void startProgress(int percent, String message) {
                    progress.starting(percent, message);
                }
            };

            sr[0] = ctxt.registerService(FileInstallListener.class.getName(),
                    fil, null);
            List<File> jars = new ArrayList<>();
            jars.add(findFileInstallerBundle());
            for (int i = 0; i < jars.size(); i++) {
                Bundle b = ctxt.installBundle(jars.get(i).toURI().toString());
                extensionFramework.systemBundles.add(b);
            }

            for (Bundle b : extensionFramework.systemBundles) {
                b.start();
            }

            progress.framework(67, "Registering embedded services");

            ctxt.registerService(ModelImageExporter.class,
                    new EMFImageExporter(), null);
            ctxt.registerService(ModelImageExporter.class,
                    new EPSImageExporter(), null);
            ctxt.registerService(ModelImageExporter.class,
                    new PNGImageExporter(), null);
            ctxt.registerService(ModelImageExporter.class,
                    new SVGImageExporter(), null);

            if (ApplicationProfileDudemeister.instance().isUseObjectIdentity()) {
                ctxt.registerService(ModelDecorator.class, new PrefixDecorator(), null);
            }

            ctxt.registerService(ApplicationSettings.class,
                    new ApplicationSettingsService(), null);
            ctxt.registerService(CommandLineTask.class, new ExportAllTask(),
                    null);

            Hashtable<String, String> properties = new Hashtable<>();
            String coreDrawables = ApplicationProperties.getProperty("coreDrawables", "mt-core-drawables");
            properties.put("setting",
                    coreDrawables);
            ctxt.registerService(DrawableSetting.class, new DrawableSetting() {
            }, properties);

            final CountDownLatch cdl = new CountDownLatch(1);
            ctxt.addFrameworkListener(new FrameworkListener() {

                @Override
                public void frameworkEvent(FrameworkEvent fe) {
                    if (fe.getType() == FrameworkEvent.STARTED) {
                        cdl.countDown();
                    }
                }
            });

            final List<Authenticator> authenticators = new CopyOnWriteArrayList<>();

            java.net.Authenticator.setDefault(new java.net.Authenticator() {

                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return authenticators.stream()
                            .map(auth -> auth.authenticate(getRequestingURL(),
                                    getRequestorType()
                                    == RequestorType.PROXY,
                                    getRequestingSite()))
                            .filter(userPass -> userPass.isPresent())
                            .findFirst()
                            .flatMap(a -> a)
                            .orElseGet(() -> ProxySetup.getProxyAuthentication(
                                                    getRequestorType(),
                                                    getRequestingProtocol(),
                                                    getRequestingHost(),
                                                    getRequestingPort()
                                            )
                            );
                }
            });

            try {
                ctxt.addServiceListener(event -> {
                    if (event.getType() == ServiceEvent.REGISTERED) {
                        authenticators.add((Authenticator) ctxt.getService(
                                event.getServiceReference()));
                    } else if (event.getType() == ServiceEvent.UNREGISTERING) {
                        authenticators.remove((Authenticator) ctxt.getService(
                                event.getServiceReference()));
                    }
                }, "(objectClass=" + Authenticator.class.getName() + ")");
            } catch (InvalidSyntaxException ex) {
                throw new RuntimeException(ex);
            }

            // Start the extension framework
            progress.framework(84, "Starting module framework");
            extensionFramework.osgi.start();
            cdl.await();

            progress.framework(100, "Module framework started.");
            // Register listeners for expected services and wait for them to
            // complete.
            waitForServices(trackers, progress, servicesStarted);
        } catch (IllegalStateException | BundleException | InterruptedException ex) {
            Logger.getLogger(ExtensionFramework.class.getName()).log(
                    Level.INFO, "Could not create extension framework: ", ex);
            if (extensionFramework != null && extensionFramework.osgi != null) {
                try {
                    extensionFramework.osgi.stop();
                } catch (BundleException | RuntimeException stopEx) {
                    Logger.getLogger(ExtensionFramework.class.getName()).log(
                            Level.WARNING, "Extension framework could not shut down properly.", stopEx);
                }
            }
            extensionFramework = null;
            throw new IllegalStateException("Could not create extension framework", ex);
        }
    }

    private static File findFileInstallerBundle() {
        Path executionDirectory = Paths.get(System.getProperty("user.dir"),
                "lib");
        try (Stream<Path> paths = Files.find(executionDirectory, 1,
                FILE_INSTALLER_PREDICATE)) {
            return paths
                    .findAny()
                    .orElseThrow(()
                            -> new RuntimeException("No mt-fileinstall bundle found"))
                    .toFile();
        } catch (IOException ex) {
            throw new RuntimeException("Failed to find mt-fileinstall bundle",
                    ex);
        }
    }

    private static final BiPredicate<Path, BasicFileAttributes> FILE_INSTALLER_PREDICATE
            = new BiPredicate<Path, BasicFileAttributes>() {
        @Override
        public boolean test(Path t, BasicFileAttributes u) {
            String fileName = t.getFileName().toString();
            return fileName.matches("mt-fileinstall-.*\\.jar");
        }
    };

    /**
     * When a listed service is finished with loading, the tracker is closed and
     * the progbar count is increased. When all services are finished, the
     * progbar is set to finished.
     *
     * @param trackers List of trackers.
     * @param progress The progress to operate on.
     * @param cdl CountDownLatch counted down once all services have been
     * waited for.
     * @throws IllegalStateException If a service did not start within three
     * minutes.
     */
    private static void waitForServices(final Map<ServiceTracker, String> trackers,
            final StartProgress progress, final CountDownLatch cdl) {
        trackers.forEach((st, name) -> {
            try {
                progress.waitingForExpectedService(name);
                if (st.waitForService(TimeUnit.MINUTES.toMillis(3)) == null) {
                    throw new IllegalStateException("The expected service " + name + " did not start");
                }
                st.close();
                progress.expectedServiceStarted(name);
            } catch (InterruptedException ex) {
                Logger.getLogger(ExtensionFramework.class.getName()).log(
                        Level.SEVERE, null, ex);
                close();
            }
        });

        cdl.countDown();
    }

    /**
     * Get the context to the framework.
     *
     * @return An extension framework context.
     */
    public static BundleContext getContext() {
        if (isStarted()) {
            return extensionFramework.osgi.getBundleContext();
        } else {
            throw new IllegalStateException("Framework not started");
        }
    }

    /**
     * Create a {@link ServiceTracker} with the correct framework context.
     *
     * @param className The class name of the required service.
     * @return A service tracker.
     */
    public static ServiceTracker createServiceTracker(String className) {
        if (isStarted()) {
            BundleContext framework = extensionFramework.osgi
                    .getBundleContext();
            return new ServiceTracker(framework, className, null);
        } else {
            throw new IllegalStateException("Framework not started");
        }
    }

    /**
     * Wait for certain services to start before the returned value is usable.
     *
     * @param className The class name of the required service.
     * @param componentName The component name to wait for, can be null.
     * @param properties The required properties to match.
     * @param timeout The timeout in ms to wait for the service.
     * @return A non-empty service if the timeout is not reached, an empty
     * optional if timeouting.
     */
    public static Optional<Object> waitForServices(String className,
            String componentName, Map<String, String> properties,
            long timeout) {
        Objects.requireNonNull(className);

        BundleContext framework = extensionFramework.osgi
                .getBundleContext();
        if (properties == null) {
            properties = new HashMap<>();
        }

        properties.put(Constants.OBJECTCLASS, className);
        if (componentName != null) {
            properties.put(ComponentConstants.COMPONENT_NAME, componentName);
        }

        String filterString = properties
                .entrySet()
                .stream()
                .map(entry -> "(" + entry.getKey() + "=" + entry.getValue()
                        + ")")
                .reduce("",
                        (prev, cur) -> prev.isEmpty() ? cur : "(&" + prev + cur
                                + ")",
                        (a, b) -> a);

        ServiceTracker st;
        try {
            Filter filter = framework.createFilter(filterString);
            st = new ServiceTracker(framework, filter, null);
        } catch (InvalidSyntaxException ex) {
            throw new RuntimeException(ex);
        }

        try {
            st.open();
            st.waitForService(timeout);
            return Optional.ofNullable(st.getService());
        } catch (InterruptedException e) {
            return Optional.empty();
        } finally {
            st.close();
        }
    }

    /**
     * Get the services with the provided class name.
     *
     * @param clazz The class name of the service interface.
     * @return A list of services implementing the provided class.
     */
    public static <T> List<T> getServices(Class<T> clazz) {
        if (isStarted()) {
            BundleContext framework = extensionFramework.osgi
                    .getBundleContext();
            List<T> result = new ArrayList<>();

            try {
                ServiceReference[] refs = framework.getServiceReferences(clazz
                        .getName(), null);
                if (refs != null) {
                    for (ServiceReference ref : refs) {
                        result.add((T) framework.getService(ref));
                    }
                }

            } catch (Exception ex) {
                Logger.getLogger(ExtensionFramework.class.getName()).log(
                        Level.WARNING, null, ex);
            }

            return result;
        } else {
            throw new IllegalStateException("Framework not started");
        }
    }

    public static <T> T getService(Class<T> clazz) {
        List<T> list = getServices(clazz);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Get the service with the provided class name.
     *
     * @param className The class name of the service interface.
     * @param filter Optional filter string, can be null.
     * @return A service object.
     */
    public static Object getService(String className, String filter) {
        if (isStarted()) {
            try {
                ServiceReference[] refs = extensionFramework.osgi
                        .getBundleContext().getServiceReferences(className,
                                filter);
                if (refs == null) {
                    return null;
                }
                return extensionFramework.osgi.getBundleContext().getService(
                        refs[0]);

            } catch (InvalidSyntaxException ex) {
                Logger.getLogger(ExtensionFramework.class.getName()).log(
                        Level.WARNING, null, ex);
            }
            return null;
        } else {
            throw new IllegalStateException("Framework not started");
        }
    }

    /**
     * Get all installed plugins list.
     *
     * @return A list of installed plugins.
     */
    public static List<Bundle> getInstalledPlugins() {
        if (!isStarted()) {
            throw new IllegalStateException("Framework not started");
        }

        List<Bundle> toRet = new LinkedList<Bundle>();
        Bundle[] bundles = extensionFramework.osgi.getBundleContext()
                .getBundles();

        for (Bundle bundle : bundles) {
            if (bundle.getBundleId() == 0) {
                continue;
            }
            try {
                URI uri = new URI(bundle.getLocation());
                if ("file".equals(uri.getScheme())) {
                    File location = new File(uri);
                    if (!extensionFramework.MODULES.equals(location.getParentFile())
                            && !extensionFramework.systemBundles.contains(bundle)) {
                        toRet.add(bundle);
                    }
                }
            } catch (URISyntaxException ex) {
                Logger.getLogger(ExtensionFramework.class.getName()).log(
                        Level.SEVERE, null, ex);
            }
        }
        return toRet;
    }

    /**
     * Get all installed modules list.
     *
     * @return A list of installed modules.
     */
    public static List<Bundle> getInstalledModules() {
        if (!isStarted()) {
            throw new IllegalStateException("Framework not started");
        }

        List<Bundle> toRet = new LinkedList<>();
        Bundle[] bundles = extensionFramework.osgi.getBundleContext()
                .getBundles();

        for (Bundle bundle : bundles) {
            if (bundle.getBundleId() == 0) {
                continue;
            }
            try {
                if (!bundle.getLocation().startsWith("java.util.zip.ZipFile")) {
					File location = new File(new URI(bundle.getLocation()));
                    if (extensionFramework.MODULES.equals(location.getParentFile())) {
                        toRet.add(bundle);
                    }
                }
            } catch (URISyntaxException ex) {
                Logger.getLogger(ExtensionFramework.class.getName()).log(
                        Level.SEVERE, null, ex);
            }
        }

        return toRet;
    }

    /**
     * Register a service in OSGi while we can register the service as the type
     * we want.
     *
     * @param interfaceName The class exported to use the service.
     * @param implementation The instance to export.
     * @param dontBother The service properties, can be null.
     * @return A handler to modify further or to unregister the service.
     */
    public static ServiceRegistration registerService(String interfaceName,
            Object implementation, Dictionary dontBother) {
        if (!isStarted()) {
            throw new IllegalStateException("Framework not started");
        }

        return extensionFramework.osgi.getBundleContext().registerService(
                interfaceName, implementation, dontBother);
    }

    public static MTStore getStore() {
        MTStore store = (MTStore) getService(MTStore.class.getName(), null);
        if (store == null) {
            throw new IllegalStateException(
                    "No MTStore has been registered with the extension framework.");
        }

        return store;
    }

    /**
     * Load properties from various parts and return a modifiable map of
     * properties to initialize OSGi with.
     *
     * @return Properties.
     */
    private static Properties loadProperties(String version,
            boolean startMessenger, List<String> prioritizedBundles) {
        InputStream propertyStream = null;

        try {
            URL url = extensionFramework.getClass().getResource(
                    "/felix.properties");
            URLConnection connection = url.openConnection();
            propertyStream = connection.getInputStream();

            Properties properties = new Properties();
            properties.load(propertyStream);

            // Adding api packages
            addApiPackages(properties);

            // Bundle cache:
            File localDir = new File(System.getProperty("2c8.appdata.local"));
            File bundleCacheDir = new File(localDir, "bundlecache");
            if (!bundleCacheDir.exists()) {
                bundleCacheDir.mkdirs();
            }

            properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, "onFirstInit");
            properties.put(Constants.FRAMEWORK_STORAGE, bundleCacheDir
                    .getCanonicalPath());

            // Plugin configuration cache
            File roamingDir = new File(System
                    .getProperty("2c8.appdata.roaming"));
            File configDir = new File(roamingDir, "felix-config");
            if (!configDir.exists()) {
                configDir.mkdirs();
            }
            properties.put("felix.cm.dir",
                    configDir.getCanonicalPath());

            properties.put(Constants.FRAMEWORK_BOOTDELEGATION, "org.jvnet.substance.swingx, org.jdesktop.swingx.plaf, org.jdesktop.swingx, "
                    // for profiling
                    + "org.netbeans.lib.profiler.server, org.netbeans.lib.profiler.server.*");

            properties.put(Constants.FRAMEWORK_BUNDLE_PARENT,
                    Constants.FRAMEWORK_BUNDLE_PARENT_APP);

            if (!startMessenger) {
                properties.put("felix.fileinstall.filter",
                        "(?!Messenger.*)(.*)");
            }
            // Set to 2000
            properties.put("felix.fileinstall.poll", "2000");
            System.setProperty("felix.fileinstall.poll", "2000");
            properties.put("felix.fileinstall.dir", System.getProperty(
                    "2c8.ext") + "," + System.getProperty("2c8.modules"));
            properties.put("felix.fileinstall.prioritized",
                    prioritizedBundles.stream().collect(Collectors.joining(";")));

            return properties;
        } catch (IOException ex) {
            throw new IllegalStateException(
                    "Could not find default OSGi properties or could not open the stream",
                    ex);
        } finally {
            closeStream(propertyStream, "Error while closing OSGi property stream.");
        }
    }

    private static void closeStream(InputStream stream, String msgOnError) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
                Logger.getLogger(ExtensionFramework.class.getName()).log(
                        Level.SEVERE, msgOnError, ex);
            }
        }
    }

    /**
     * Add compile-time versioned API packages to OSGi specific properties.
     *
     * @param props
     */
    private static void addApiPackages(Properties props) throws IOException {
        String propName = "org.osgi.framework.system.packages.extra";
        String current = props.getProperty(propName);
        StringBuilder sb = new StringBuilder();
        Properties apiProps = new Properties();
        apiProps.load(ExtensionFramework.class
                .getResourceAsStream("/api-packages.properties"));

        for (Map.Entry entry : apiProps.entrySet()) {
            String pkg = entry.getKey().toString();
            String version = entry.getValue().toString();
            sb.append(pkg).append("; version=").append(version).append(", ");
        }

        String newValue = sb.toString() + current;
        props.setProperty(propName, newValue);
    }
}
