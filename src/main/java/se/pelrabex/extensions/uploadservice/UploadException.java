package se.pelrabex.extensions.uploadservice;

/**
 * Thrown when a publication can't be uploaded to its target.
 */
public class UploadException extends Exception {

    private static final long serialVersionUID = 1L;

    public UploadException(String message) {
        super(message);
    }

    public UploadException(String message, Throwable cause) {
        super(message, cause);
    }
}
