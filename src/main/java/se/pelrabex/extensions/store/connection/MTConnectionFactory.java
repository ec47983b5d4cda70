package se.pelrabex.extensions.store.connection;

import java.io.File;

import se.pelrabex.extensions.ui.Shell;

/**
 * Opens connections to repositories.
 */
public interface MTConnectionFactory {

    /**
     * @param shell the shell to report progress and problems in
     * @param repositoryDir the repository folder
     * @return a connection to the local repository, not yet opened
     */
    MTLocalRepositoryConnection connectToLocalRepository(Shell shell, File repositoryDir);
}
