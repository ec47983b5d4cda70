package se.pelrabex.extensions.store;

/**
 * The lightweight description of a document stored in the repository.
 */
public interface MTDocumentHeader {

    /**
     * @return the document with its content
     */
    MTDocument expand();
}
