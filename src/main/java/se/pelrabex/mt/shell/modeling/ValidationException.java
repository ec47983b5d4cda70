/*
 * Unchecked exception for failed edits; only the implicit no-argument constructor exists.
 */
package se.pelrabex.mt.shell.modeling;

public class ValidationException extends RuntimeException {
}
