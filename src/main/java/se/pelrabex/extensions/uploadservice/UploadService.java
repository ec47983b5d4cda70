package se.pelrabex.extensions.uploadservice;

/**
 * Service checking uploads to the targets of one kind.
 */
public interface UploadService {

    /**
     * Checks an upload before it starts. It is not called on the event
     * dispatch thread.
     *
     * @param alwaysOverwrite true if previous publications are always replaced
     * @param profile the target
     * @return a message to show to the user, or null if the upload can start
     */
    UploadValidationMessage getValidationMessage(boolean alwaysOverwrite, UploadProfile profile);
}
