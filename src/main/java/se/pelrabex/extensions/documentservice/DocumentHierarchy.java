package se.pelrabex.extensions.documentservice;

/**
 * The documents offered by a {@link DocumentService}, as shown in its
 * sidebar.
 */
public interface DocumentHierarchy {
}
