package se.pelrabex.extensions.publish.custom;

/**
 * Thrown when a publication with a custom profile fails.
 */
public class CustomPublishException extends Exception {

    private static final long serialVersionUID = 1L;

    public CustomPublishException(String message) {
        super(message);
    }

    public CustomPublishException(String message, Throwable cause) {
        super(message, cause);
    }
}
