package se.pelrabex.extensions.fop;

/**
 * Service type under which formatting-object processing is offered to
 * extensions.
 */
public interface FOPFactory {
}
