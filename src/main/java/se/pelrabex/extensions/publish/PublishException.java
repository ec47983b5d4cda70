/*
 * Unchecked exception for a failed publication, with a message and an optional cause;
 * PublishProfileException extends it.
 */
package se.pelrabex.extensions.publish;

/**
 * Thrown when a publication fails.
 */
public class PublishException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PublishException(String message) {
        super(message);
    }

    public PublishException(String message, Throwable cause) {
        super(message, cause);
    }
}
