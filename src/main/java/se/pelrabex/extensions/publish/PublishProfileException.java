package se.pelrabex.extensions.publish;

/**
 * Thrown when a publish profile can't be read, imported or exported.
 */
public class PublishProfileException extends PublishException {

    private static final long serialVersionUID = 1L;

    public PublishProfileException(String message) {
        super(message);
    }

    public PublishProfileException(String message, Throwable cause) {
        super(message, cause);
    }
}
