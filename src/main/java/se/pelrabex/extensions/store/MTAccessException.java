package se.pelrabex.extensions.store;

/**
 * Thrown when the store cannot read or write its data, for instance when the
 * repository database is unavailable or the current user lacks access.
 */
public class MTAccessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message description of the failed access
     */
    public MTAccessException(String message) {
        super(message);
    }

    /**
     * @param message description of the failed access
     * @param cause the underlying failure
     */
    public MTAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
