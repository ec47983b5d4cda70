package se.pelrabex.extensions.datatransfer;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The result of an import that has already completed.
 */
public class DropResult implements Future<Boolean> {

    private final boolean result;

    /**
     * @param result true if the data was imported
     */
    public DropResult(boolean result) {
        this.result = result;
    }

    /**
     * The import has completed, so it can't be cancelled.
     *
     * @return false
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public Boolean get() {
        return result;
    }

    @Override
    public Boolean get(long timeout, TimeUnit unit) {
        return result;
    }
}
