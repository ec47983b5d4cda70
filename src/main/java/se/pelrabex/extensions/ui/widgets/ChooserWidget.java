package se.pelrabex.extensions.ui.widgets;

import javax.swing.JComponent;

/**
 * A component that lets the user choose values of one type, shown in a
 * chooser dialog of the {@link WidgetFactory}.
 *
 * @param <T> the type of the values
 */
public interface ChooserWidget<T> {

    /**
     * Hands the currently chosen values to the callback.
     *
     * @param callback receives the chosen values
     */
    void findChosenValue(ChooserCallback<T> callback);

    /**
     * @return the component to show
     */
    JComponent getChooserComponent();

    /**
     * Clears the choice and the filter.
     */
    void reset();

    /**
     * @param callback told when the user makes a choice (for example by
     * double clicking), or null
     */
    void setCallback(ChooserCallback<T> callback);

    /**
     * @param filter limits the values offered, or null for all values
     */
    void setFilter(ChooserFilter<T> filter);

    /**
     * @param selected the value chosen when the widget is shown
     */
    void setPreselectedValue(T selected);
}
