package se.pelrabex.extensions.ui.widgets;

/**
 * Limits the values a {@link ChooserWidget} offers. The chooser dialog shows
 * a check box with the filter's name that switches the filter on and off.
 *
 * @param <T> the type of the values
 */
public interface ChooserFilter<T> {

    /**
     * @param element a value
     * @return true if the value is offered
     */
    boolean accept(T element);

    /**
     * @param filteringOn true to filter, false to accept every value
     */
    void setFilteringOn(boolean filteringOn);

    /**
     * True while the filter is applied; when false, accept lets every value through. A rule filter
     * is still switched here by code, since the user may not turn its check box off.
     */
    boolean isFilteringOn();

    /**
     * @return true if the filter enforces rules and the user may not switch
     * it off
     */
    boolean isRuleFilter();

    /**
     * @return the text of the check box that switches the filter
     */
    String getFilteredName();
}
