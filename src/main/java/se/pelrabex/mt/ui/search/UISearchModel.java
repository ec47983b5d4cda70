package se.pelrabex.mt.ui.search;

/**
 * The search behind a {@link UISearchField}.
 *
 * @param <T> the type of the search context
 */
public interface UISearchModel<T> {

    /**
     * Adds a listener that is told when searches start and finish.
     *
     * @param l the listener
     */
    void addSearchListener(UISearchListener l);

    /**
     * Removes a search listener.
     *
     * @param l the listener
     */
    void removeSearchListener(UISearchListener l);

    /**
     * Searches for a text; the result is delivered by the model.
     *
     * @param searchString the text to search for
     * @param context the context of the search field
     */
    void search(String searchString, T context);

    /**
     * Discards the current search result.
     */
    void reset();
}
