package se.pelrabex.extensions.store;

/**
 * The lightweight description of a repository.
 */
public interface MTRepositoryHeader {

    long getID();

    String getTitle();

    String getUUID();
}
