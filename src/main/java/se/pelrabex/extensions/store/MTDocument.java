package se.pelrabex.extensions.store;

/**
 * A document stored in the repository, opened in an editor.
 */
public interface MTDocument extends MTDocumentHeader {
}
