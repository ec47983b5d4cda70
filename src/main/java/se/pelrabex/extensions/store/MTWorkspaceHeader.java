package se.pelrabex.extensions.store;

/**
 * The lightweight description of a workspace.
 */
public interface MTWorkspaceHeader {

    long getID();

    String getTitle();
}
