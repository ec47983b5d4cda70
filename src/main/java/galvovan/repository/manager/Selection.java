package galvovan.repository.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The folders and repositories selected in a repository source view.
 */
public class Selection {

    private final List<RepositorySourceModel.FolderNode> folders;
    private final List<RepositorySourceModel.RepositoryNode> repositories;

    Selection(List<RepositorySourceModel.FolderNode> folders,
            List<RepositorySourceModel.RepositoryNode> repositories) {
        this.folders = Collections.unmodifiableList(new ArrayList<>(folders));
        this.repositories = Collections.unmodifiableList(new ArrayList<>(repositories));
    }

    /**
     * @return true if nothing is selected
     */
    public boolean isEmpty() {
        return folders.isEmpty() && repositories.isEmpty();
    }

    /**
     * @return true if exactly one folder and no repository is selected
     */
    public boolean isSingleFolder() {
        return folders.size() == 1 && repositories.isEmpty();
    }

    /**
     * @return true if exactly one repository and no folder is selected
     */
    public boolean isSingleRepository() {
        return repositories.size() == 1 && folders.isEmpty();
    }

    /**
     * @return true if one or more repositories and no folder are selected
     */
    public boolean isRepositories() {
        return !repositories.isEmpty() && folders.isEmpty();
    }

    /**
     * @return the selected folders
     */
    public List<RepositorySourceModel.FolderNode> getFolders() {
        return folders;
    }

    /**
     * @return the selected repositories
     */
    public List<RepositorySourceModel.RepositoryNode> getRepositories() {
        return repositories;
    }
}
