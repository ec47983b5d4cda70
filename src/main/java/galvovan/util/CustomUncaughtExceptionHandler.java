package galvovan.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles exceptions that no code caught, on any thread including the event
 * dispatching thread: the exception is logged and shown to the user as
 * {@link ExceptionHandler} does.
 */
public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger LOG = Logger.getLogger(CustomUncaughtExceptionHandler.class.getName());

    public CustomUncaughtExceptionHandler() {
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LOG.log(Level.SEVERE, "Uncaught exception in thread " + t.getName(), e);
        ExceptionHandler.showDialog(e);
    }
}
