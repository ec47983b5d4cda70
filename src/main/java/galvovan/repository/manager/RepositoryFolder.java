package galvovan.repository.manager;

/**
 * A folder of a repository source, holding repositories and other folders.
 */
public interface RepositoryFolder {

    /**
     * @return true for the top folder of the source
     */
    boolean isRoot();

    /**
     * @return the name of the folder
     */
    String getName();
}
