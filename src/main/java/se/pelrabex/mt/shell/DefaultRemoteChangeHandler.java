/*
 * Turns a remote-change exception into a localized error dialog. The handler picks title and
 * message keys by the change cause and by whether the data is a model or a symbol. It fills those
 * texts with the data object name and the other user's names, then shows them through showError
 * with the stored parent component.
 */
package se.pelrabex.mt.shell;

import galvovan.language.Babel;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;

/**
 * Default implementation of a remote change exception handler.
 *
 */
public class DefaultRemoteChangeHandler implements MTRemoteChangeHandler {

    private final ResourceBundle langBundle;
    /**
     * May be null, in which case JOptionPane picks a default frame as the dialog owner.
     */
    private final Component parent;

    {
        // Instance initializer, run before either constructor body, so both constructors get the
        // bundle without repeating this call.
        langBundle = Babel.getInstance().getLanguageBundle();
    }

    /**
     * Constructs an instance for a given parent component.
     *
     * @param parent the parent component or {@code null}
     */
    public DefaultRemoteChangeHandler(Component parent) {
        this.parent = parent;
    }

    /**
     * Constructs a no-parent instance.
     */
    public DefaultRemoteChangeHandler() {
        parent = null;
    }

    /**
     * Final, so subclasses can change how the error appears only by overriding showError, not how
     * the text is chosen.
     */
    @Override
    public final void remoteChangeException(MTRemoteChangeException ex) {
        // Used as the first format argument in every non-default case; the default keys are read
        // with plain getString and take no arguments.
        String dataName = ex.getDataObjectName();
        String errorTitle;
        String errorMessage;

        // cause 0: local copy is out of date
        if (ex.getChangeCause() == 0) {
            if (ex.isModel()) {
                errorTitle = String.format(
                        langBundle.getString(
                        "remote.change.exception.title.ood.model"), dataName);
                // The second argument joins user name and full name, for example "admin
                // (Administrator)"; a null full name would print as "admin (null)".
                errorMessage = String.format(
                        langBundle.getString(
                        "remote.change.exception.message.ood.model"),
                        dataName, ex.getUserName() + " ("
                        + ex.getUserFullName() + ")");
            } else {
                errorTitle = String.format(langBundle.getString(
                        "remote.change.exception.title.ood.symbol"),
                        dataName);
                errorMessage = String.format(langBundle.getString(
                        "remote.change.exception.message.ood.symbol"),
                        dataName, ex.getUserName() + " ("
                        + ex.getUserFullName() + ")");
            }

        // cause 1: data is locked by another user
        } else if (ex.getChangeCause() == 1) {
            // Same shape as cause 0; only the resource keys differ.
            if (ex.isModel()) {
                errorTitle = String.format(langBundle.getString(
                        "remote.change.exception.title.locked.model"),
                        dataName);
                errorMessage = String.format(langBundle.getString(
                        "remote.change.exception.message.locked.model"),
                        dataName, ex.getUserName() + " ("
                        + ex.getUserFullName() + ")");
            } else {
                errorTitle = String.format(langBundle.getString(
                        "remote.change.exception.title.locked.symbol"),
                        dataName);
                errorMessage = String.format(langBundle.getString(
                        "remote.change.exception.message.locked.symbol"),
                        dataName, ex.getUserName() + " ("
                        + ex.getUserFullName() + ")");
            }

        } else {
            // default
            errorTitle = langBundle.getString(
                    "remote.change.exception.title.default");
            // Any other cause value, including negatives, gets fixed text without the data name or
            // user.
            errorMessage = langBundle.getString(
                    "remote.change.exception.message.default");
        }

        // A missing resource key throws MissingResourceException above, so no dialog appears in
        // that case.
        showError(errorTitle, errorMessage);
    }


    /**
     * Shows an error dialog window with the specified title and message.
     *
     * @param title the title text
     * @param message the message text
     */
    public void showError(String title, String message) {
        // The message dialog is modal, so this call blocks the caller until the user closes it.
        JOptionPane.showMessageDialog(parent, message, title,
                JOptionPane.ERROR_MESSAGE);
    }

}
