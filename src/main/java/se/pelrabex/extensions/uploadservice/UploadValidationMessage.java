package se.pelrabex.extensions.uploadservice;

import java.awt.Component;

/**
 * A message about an upload that the user must see before it starts.
 */
public interface UploadValidationMessage {

    /**
     * Shows the message. It may be called outside the event dispatch thread.
     *
     * @param parent the component to show the message over
     * @return true if the upload continues, false if it is aborted
     */
    boolean showMessage(Component parent);
}
