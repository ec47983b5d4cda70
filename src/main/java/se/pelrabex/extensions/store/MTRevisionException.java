package se.pelrabex.extensions.store;

/**
 * Thrown when a model or symbol cannot be changed because its revision is
 * locked.
 */
public class MTRevisionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message description of the refused change
     */
    public MTRevisionException(String message) {
        super(message);
    }
}
