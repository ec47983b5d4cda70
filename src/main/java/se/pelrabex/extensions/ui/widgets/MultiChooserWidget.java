package se.pelrabex.extensions.ui.widgets;

/**
 * A {@link ChooserWidget} that lets the user choose several values at once.
 *
 * @param <T> the type of the values
 */
public interface MultiChooserWidget<T> extends ChooserWidget<T> {
}
