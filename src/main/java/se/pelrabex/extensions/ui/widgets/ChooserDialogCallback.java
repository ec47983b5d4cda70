package se.pelrabex.extensions.ui.widgets;

import java.util.List;

/**
 * Receives the outcome of a chooser dialog.
 *
 * @param <T> the type of the values
 */
public interface ChooserDialogCallback<T> {

    /**
     * The user confirmed the dialog.
     *
     * @param chosen the chosen values
     */
    void done(List<T> chosen);

    /**
     * The user cancelled the dialog.
     */
    void cancelled();
}
