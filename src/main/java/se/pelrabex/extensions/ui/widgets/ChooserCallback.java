package se.pelrabex.extensions.ui.widgets;

import java.util.List;

/**
 * Receives the values chosen in a {@link ChooserWidget}.
 *
 * @param <T> the type of the values
 */
public interface ChooserCallback<T> {

    /**
     * @param chosenValue the chosen values, empty if nothing was chosen
     */
    void done(List<T> chosenValue);
}
