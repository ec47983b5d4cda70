package se.pelrabex.mt.fileinstall;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.FrameworkWiring;

import se.pelrabex.extensions.ui.FileInstallListener;

/**
 * Installs, updates and uninstalls the bundle jars of the extension and module
 * folders. Once the framework has started, the folders named by
 * {@code felix.fileinstall.dir} (comma separated) are scanned every
 * {@code felix.fileinstall.poll} milliseconds. New jars are installed and
 * started, the ones named in {@code felix.fileinstall.prioritized} first and
 * in that order; changed jars are updated and removed ones uninstalled. Only
 * file names matching the regular expression {@code felix.fileinstall.filter}
 * are taken, when it is set. Each scan that has work to do, and always the
 * first one, is reported to the registered {@link FileInstallListener}s.
 */
public class FileInstallActivator implements BundleActivator, Runnable {

    static final String DIR = "felix.fileinstall.dir";
    static final String POLL = "felix.fileinstall.poll";
    static final String FILTER = "felix.fileinstall.filter";
    static final String PRIORITIZED = "felix.fileinstall.prioritized";

    private static final long DEFAULT_POLL = 2000;
    private static final Logger LOG = Logger.getLogger(FileInstallActivator.class.getName());

    private BundleContext context;
    private DirectoryScanner scanner;
    private List<String> prioritized;
    private long poll;
    private volatile Thread thread;

    /** The bundles installed from the folders, by file, with the file's stamp when installed. */
    private final Map<File, Bundle> installed = new HashMap<>();
    private final Map<File, String> stamps = new HashMap<>();
    /** Jars that could not be installed, with their stamp; tried again once they change. */
    private final Map<File, String> failed = new HashMap<>();

    @Override
    public void start(BundleContext context) throws Exception {
        this.context = context;
        scanner = new DirectoryScanner(folders(context.getProperty(DIR)),
                filter(context.getProperty(FILTER)));
        prioritized = split(context.getProperty(PRIORITIZED), "[;,]");
        poll = poll(context.getProperty(POLL));

        Thread t = new Thread(this, "mt-fileinstall");
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
            t.join(TimeUnit.SECONDS.toMillis(10));
        }
    }

    /**
     * Scans the folders until this bundle stops, the first time once the
     * framework has started.
     */
    @Override
    public void run() {
        if (!awaitFrameworkStarted()) {
            return;
        }
        boolean first = true;
        while (thread == Thread.currentThread()) {
            try {
                scan(first);
            } catch (IllegalStateException e) {
                // This bundle's context is no longer valid: the framework stops.
                return;
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Scan of the extension folders failed", e);
            }
            first = false;
            try {
                Thread.sleep(poll);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private boolean awaitFrameworkStarted() {
        CountDownLatch started = new CountDownLatch(1);
        FrameworkListener listener = event -> {
            if (event.getType() == FrameworkEvent.STARTED) {
                started.countDown();
            }
        };
        context.addFrameworkListener(listener);
        try {
            if (context.getBundle(0).getState() != Bundle.ACTIVE) {
                started.await();
            }
            return true;
        } catch (InterruptedException e) {
            return false;
        } finally {
            try {
                context.removeFrameworkListener(listener);
            } catch (IllegalStateException e) {
                // The framework is stopping.
            }
        }
    }

    /**
     * One pass over the folders: uninstalls the bundles of removed jars,
     * updates changed ones, installs new ones and starts what was installed.
     *
     * @param first whether this is the first scan, which is always reported
     */
    private void scan(boolean first) {
        Map<File, String> current = new LinkedHashMap<>();
        for (File jar : scanner.scan()) {
            current.put(jar, stamp(jar));
        }
        failed.keySet().retainAll(current.keySet());

        List<File> removed = new ArrayList<>();
        for (File file : installed.keySet()) {
            if (!current.containsKey(file)) {
                removed.add(file);
            }
        }
        List<File> changed = new ArrayList<>();
        List<File> added = new ArrayList<>();
        Map<File, String> names = new HashMap<>();
        current.forEach((file, stamp) -> {
            if (installed.containsKey(file)) {
                if (!stamp.equals(stamps.get(file))) {
                    changed.add(file);
                }
            } else if (!stamp.equals(failed.get(file))) {
                String name = symbolicName(file);
                if (name == null) {
                    failed.put(file, stamp);
                } else {
                    names.put(file, name);
                    added.add(file);
                }
            }
        });

        if (!first && removed.isEmpty() && changed.isEmpty() && added.isEmpty()) {
            return;
        }

        report(FileInstallListener::scanStarted);
        try {
            boolean refresh = false;
            for (File file : removed) {
                uninstall(file);
                refresh = true;
            }
            List<Bundle> toStart = new ArrayList<>();
            for (File file : changed) {
                Bundle bundle = update(file, current.get(file));
                refresh = true;
                if (bundle != null && bundle.getState() != Bundle.ACTIVE) {
                    toStart.add(bundle);
                }
            }
            if (refresh) {
                refresh();
            }

            added.sort(Comparator.comparingInt((File f) -> priority(f, names.get(f))));

            List<Bundle> installedNow = new ArrayList<>();
            for (int i = 0; i < added.size(); i++) {
                File file = added.get(i);
                String name = names.get(file);
                int percent = (i + 1) * 100 / added.size();
                report(l -> l.installProgress(percent, name));
                Bundle bundle = install(file, name, current.get(file));
                if (bundle != null) {
                    installedNow.add(bundle);
                }
            }
            toStart.addAll(0, installedNow);

            for (int i = 0; i < toStart.size(); i++) {
                Bundle bundle = toStart.get(i);
                String name = bundle.getSymbolicName();
                int percent = (i + 1) * 100 / toStart.size();
                report(l -> l.startProgress(percent, name));
                start(bundle);
            }
        } finally {
            report(FileInstallListener::scanStopped);
        }
    }

    private Bundle install(File file, String symbolicName, String stamp) {
        try {
            Bundle bundle = context.installBundle(file.toURI().toString());
            installed.put(file, bundle);
            stamps.put(file, stamp);
            LOG.log(Level.INFO, "Installed {0} from {1}", new Object[]{symbolicName, file});
            return bundle;
        } catch (BundleException | SecurityException e) {
            LOG.log(Level.WARNING, "Could not install " + file, e);
            failed.put(file, stamp);
            return null;
        }
    }

    private Bundle update(File file, String stamp) {
        Bundle bundle = installed.get(file);
        stamps.put(file, stamp);
        try {
            bundle.update();
            LOG.log(Level.INFO, "Updated {0} from {1}", new Object[]{bundle.getSymbolicName(), file});
            return bundle;
        } catch (BundleException | IllegalStateException e) {
            LOG.log(Level.WARNING, "Could not update " + file, e);
            return bundle.getState() == Bundle.UNINSTALLED ? null : bundle;
        }
    }

    private void uninstall(File file) {
        Bundle bundle = installed.remove(file);
        stamps.remove(file);
        try {
            bundle.uninstall();
            LOG.log(Level.INFO, "Uninstalled {0}, {1} was removed", new Object[]{bundle.getSymbolicName(), file});
        } catch (BundleException | IllegalStateException e) {
            LOG.log(Level.WARNING, "Could not uninstall " + bundle.getSymbolicName(), e);
        }
    }

    private void start(Bundle bundle) {
        if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) != null) {
            return;
        }
        try {
            bundle.start();
            LOG.log(Level.INFO, "Started {0}", bundle.getSymbolicName());
        } catch (BundleException | IllegalStateException e) {
            LOG.log(Level.WARNING, "Could not start " + bundle.getSymbolicName() + " (" + bundle.getLocation() + ")", e);
        }
    }

    /**
     * Refreshes the bundles that were updated or uninstalled, so that no bundle
     * keeps using their old classes, and waits for it to finish.
     */
    private void refresh() {
        CountDownLatch done = new CountDownLatch(1);
        context.getBundle(0).adapt(FrameworkWiring.class).refreshBundles(null, event -> done.countDown());
        try {
            done.await(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Calls every registered {@link FileInstallListener}; a listener that fails
     * does not keep the others from being told.
     */
    private void report(Consumer<FileInstallListener> call) {
        Collection<ServiceReference<FileInstallListener>> refs;
        try {
            refs = context.getServiceReferences(FileInstallListener.class, null);
        } catch (InvalidSyntaxException e) {
            throw new IllegalArgumentException(e);
        }
        for (ServiceReference<FileInstallListener> ref : refs) {
            FileInstallListener listener = context.getService(ref);
            if (listener == null) {
                continue;
            }
            try {
                call.accept(listener);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "File install listener failed", e);
            } finally {
                try {
                    context.ungetService(ref);
                } catch (IllegalStateException e) {
                    // The listener unregistered itself while it was called.
                }
            }
        }
    }

    /**
     * @return the place of the jar in the prioritized list: the index of the
     * first entry naming its symbolic name or its file name (with or without
     * version and ".jar"), or the list's size when none does
     */
    private int priority(File file, String symbolicName) {
        String fileName = file.getName();
        String baseName = fileName.substring(0, fileName.length() - ".jar".length());
        for (int i = 0; i < prioritized.size(); i++) {
            String name = prioritized.get(i);
            if (name.equals(symbolicName) || name.equals(fileName) || name.equals(baseName)
                    || baseName.matches(Pattern.quote(name) + "-\\d.*")) {
                return i;
            }
        }
        return prioritized.size();
    }

    /**
     * A stamp of the jar's last modification and size: a jar whose stamp
     * changes has changed.
     */
    private static String stamp(File file) {
        return file.lastModified() + ":" + file.length();
    }

    /**
     * @return the Bundle-SymbolicName of the jar without its directives, or
     * null if the jar is not a bundle or cannot be read
     */
    private static String symbolicName(File file) {
        try (JarFile jar = new JarFile(file)) {
            Manifest manifest = jar.getManifest();
            String name = manifest == null ? null
                    : manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
            if (name == null) {
                LOG.log(Level.FINE, "{0} is not a bundle; not installed", file);
                return null;
            }
            return name.split(";")[0].trim();
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Could not read " + file, e);
            return null;
        }
    }

    private static List<File> folders(String dirs) {
        Set<File> folders = new HashSet<>();
        List<File> ordered = new ArrayList<>();
        for (String dir : split(dirs, ",")) {
            File folder = new File(dir).getAbsoluteFile();
            if (folders.add(folder)) {
                ordered.add(folder);
            }
        }
        return ordered;
    }

    private static Pattern filter(String regex) {
        if (regex == null || regex.isBlank()) {
            return null;
        }
        try {
            return Pattern.compile(regex.trim());
        } catch (PatternSyntaxException e) {
            LOG.log(Level.WARNING, "Ignoring invalid " + FILTER + ": " + regex, e);
            return null;
        }
    }

    private static long poll(String value) {
        if (value != null) {
            try {
                long ms = Long.parseLong(value.trim());
                if (ms > 0) {
                    return ms;
                }
            } catch (NumberFormatException e) {
                LOG.log(Level.WARNING, "Ignoring invalid {0}: {1}", new Object[]{POLL, value});
            }
        }
        return DEFAULT_POLL;
    }

    private static List<String> split(String value, String separator) {
        List<String> parts = new ArrayList<>();
        if (value != null) {
            for (String part : value.split(separator)) {
                if (!part.isBlank()) {
                    parts.add(part.trim());
                }
            }
        }
        return parts;
    }
}
