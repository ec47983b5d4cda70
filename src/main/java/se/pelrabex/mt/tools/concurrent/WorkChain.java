package se.pelrabex.mt.tools.concurrent;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * A chain of background work whose results are handed to the Swing event
 * dispatch thread:
 * <pre>
 * WorkChain.start()
 *     .make(() -&gt; loadModels())                 // background thread
 *     .send(models -&gt; list.setModels(models))    // event dispatch thread
 *     .thenMake(ignored -&gt; loadMore())           // background, after the send
 *     .send((more, err) -&gt; { ... })              // event dispatch thread
 *     .done();                                   // starts the chain
 * </pre>
 * The steps run one after the other in the order they were added; nothing
 * runs until {@link Link#done()} is called. When a step fails, the remaining
 * {@code make}/{@code thenMake} steps and the success-only {@code send}
 * callbacks are skipped, and every later {@code send} callback that takes an
 * error is called with a {@code null} value and the error. An error that no
 * callback receives is logged.
 */
public final class WorkChain {

    private static final Logger LOG = Logger.getLogger(WorkChain.class.getName());

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "WorkChain-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Work that follows an earlier step and gets that step's result.
     *
     * @param <T> the type of the earlier result
     * @param <R> the type of the result
     */
    @FunctionalInterface
    public interface Step<T, R> {

        R make(T previous) throws Exception;
    }

    /** A step of the chain; background work or a callback on the EDT. */
    private static final class Stage {

        final Step<Object, Object> work;
        final BiConsumer<Object, Optional<Throwable>> callback;
        final boolean receivesErrors;

        Stage(Step<Object, Object> work, BiConsumer<Object, Optional<Throwable>> callback,
                boolean receivesErrors) {
            this.work = work;
            this.callback = callback;
            this.receivesErrors = receivesErrors;
        }
    }

    private final List<Stage> stages = new ArrayList<>();
    private boolean started;

    private WorkChain() {
    }

    /**
     * Begins a new chain.
     *
     * @return the chain, to which the first step is added with
     * {@link #make(Callable)}
     */
    public static WorkChain start() {
        return new WorkChain();
    }

    /**
     * Adds work that runs in a background thread.
     *
     * @param <T> the type of the result
     * @param work the work
     * @return the link to which callbacks for the result are added
     */
    public <T> Link<T> make(Callable<T> work) {
        addStage(new Stage(previous -> work.call(), null, false));
        return new Link<>();
    }

    private void addStage(Stage stage) {
        synchronized (stages) {
            if (started) {
                throw new IllegalStateException("The chain has already been started");
            }
            stages.add(stage);
        }
    }

    private void run() {
        Object value = null;
        Throwable error = null;
        boolean errorReceived = false;
        for (Stage stage : stages) {
            if (stage.work != null) {
                if (error == null) {
                    try {
                        value = stage.work.make(value);
                    } catch (Throwable th) {
                        error = th;
                        value = null;
                    }
                }
            } else if (error == null || stage.receivesErrors) {
                final Object v = value;
                final Optional<Throwable> err = Optional.ofNullable(error);
                try {
                    SwingUtilities.invokeAndWait(() -> stage.callback.accept(v, err));
                    errorReceived |= error != null;
                } catch (InvocationTargetException ex) {
                    if (error == null) {
                        error = ex.getCause();
                    } else {
                        LOG.log(Level.SEVERE, "Error callback failed", ex.getCause());
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    if (error == null) {
                        error = ex;
                    }
                    break;
                }
            }
        }
        if (error != null && !errorReceived) {
            LOG.log(Level.SEVERE, "Background work failed", error);
        }
    }

    /**
     * The end of a chain whose last step produces a value of type {@code T}.
     *
     * @param <T> the type of the value
     */
    public final class Link<T> {

        private Link() {
        }

        /**
         * Adds a callback that gets the result, or the error of a failed
         * step, on the event dispatch thread. When there is an error, the
         * value is {@code null}.
         *
         * @param callback the callback
         * @return this link
         */
        @SuppressWarnings("unchecked")
        public Link<T> send(BiConsumer<T, Optional<Throwable>> callback) {
            addStage(new Stage(null, (v, err) -> callback.accept((T) v, err), true));
            return this;
        }

        /**
         * Adds a callback that gets the result on the event dispatch thread.
         * It is not called if a step has failed.
         *
         * @param callback the callback
         * @return this link
         */
        @SuppressWarnings("unchecked")
        public Link<T> send(Consumer<T> callback) {
            addStage(new Stage(null, (v, err) -> callback.accept((T) v), false));
            return this;
        }

        /**
         * Adds work that runs in a background thread after the callbacks
         * added so far have returned.
         *
         * @param <R> the type of the result
         * @param work the work, which gets the result of the previous step
         * @return the link to which callbacks for the new result are added
         */
        @SuppressWarnings("unchecked")
        public <R> Link<R> thenMake(Step<? super T, R> work) {
            addStage(new Stage(previous -> work.make((T) previous), null, false));
            return new Link<>();
        }

        /**
         * Ends the chain and starts running it. It returns at once.
         */
        public void done() {
            synchronized (stages) {
                if (started) {
                    throw new IllegalStateException("The chain has already been started");
                }
                started = true;
            }
            EXECUTOR.execute(WorkChain.this::run);
        }
    }
}
