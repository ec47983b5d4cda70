package se.pelrabex.mt.ui.search;

import java.util.EventListener;

/**
 * Listens for the searches of a {@link UISearchModel}.
 */
public interface UISearchListener extends EventListener {

    /**
     * Called when a search has started.
     */
    void searchStarted();

    /**
     * Called when a search has finished.
     */
    void searchFinished();
}
