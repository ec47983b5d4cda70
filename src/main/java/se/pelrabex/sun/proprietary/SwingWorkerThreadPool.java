package se.pelrabex.sun.proprietary;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

/**
 * Enlarges the thread pool that runs {@link SwingWorker}s. The JDK runs at
 * most ten workers at a time; the modeling tool starts many workers that wait
 * on each other, so it needs more.
 * <p>
 * The pool is kept by the JDK in the internal {@code sun.awt.AppContext} under
 * the key {@code SwingWorker.class}. Reaching it needs
 * {@code --add-exports java.desktop/sun.awt=ALL-UNNAMED}; without that the JDK
 * pool is left as it is.
 */
public final class SwingWorkerThreadPool {

    private static final Logger LOG = Logger.getLogger(SwingWorkerThreadPool.class.getName());

    /** The number of workers that may run at the same time. */
    private static final int POOL_SIZE = Math.max(32, 4 * Runtime.getRuntime().availableProcessors());

    private SwingWorkerThreadPool() {
    }

    /**
     * Enlarges the SwingWorker pool of the current application context, or
     * puts an enlarged pool there if no SwingWorker has run yet.
     */
    public static synchronized void fixSwingWorkerThreadPoolSize() {
        try {
            Class<?> appContextClass = Class.forName("sun.awt.AppContext");
            Object appContext = appContextClass.getMethod("getAppContext").invoke(null);
            Method get = appContextClass.getMethod("get", Object.class);
            Method put = appContextClass.getMethod("put", Object.class, Object.class);

            Object existing = get.invoke(appContext, SwingWorker.class);
            if (existing instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor pool = (ThreadPoolExecutor) existing;
                if (pool.getMaximumPoolSize() < POOL_SIZE) {
                    pool.setMaximumPoolSize(POOL_SIZE);
                }
                if (pool.getCorePoolSize() < POOL_SIZE) {
                    pool.setCorePoolSize(POOL_SIZE);
                }
            } else if (existing == null) {
                put.invoke(appContext, SwingWorker.class, createPool());
            } else {
                LOG.log(Level.INFO, "SwingWorker pool is a {0}; its size is left as it is",
                        existing.getClass().getName());
                return;
            }
            LOG.log(Level.FINE, "SwingWorker pool size set to {0}", POOL_SIZE);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            LOG.log(Level.INFO, "The SwingWorker pool size can not be changed ("
                    + ex + "); the JDK default is used");
        }
    }

    private static ExecutorService createPool() {
        ThreadFactory factory = new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "SwingWorker-pool-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
        ThreadPoolExecutor pool = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 10L, TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>(), factory);
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
