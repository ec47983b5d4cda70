package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;

/**
 * Notified when a repository is opened or about to be closed.
 */
public interface MTRepositoryStateListener {

    void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace);

    void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace);
}
