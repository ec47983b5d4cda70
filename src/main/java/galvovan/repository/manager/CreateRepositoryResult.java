package galvovan.repository.manager;

import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

/**
 * The outcome of creating a repository: the new repository, or why it could
 * not be created.
 */
public class CreateRepositoryResult {

    /**
     * Tells whether the repository was created, and if not, why.
     */
    public enum Message {
        OK,
        DUPLICATE,
        FOLDER_EXISTS,
        ILLEGAL_CHARACTERS,
        UNKNOWN_ERROR
    }

    private final MTRepositoryConnection repository;
    private final Message message;

    /**
     * @param repository the new repository, or null if none was created
     * @param message the outcome
     */
    public CreateRepositoryResult(MTRepositoryConnection repository, Message message) {
        this.repository = repository;
        this.message = message;
    }

    /**
     * @return the new repository, or null if none was created
     */
    public MTRepositoryConnection getRepository() {
        return repository;
    }

    public Message getMessage() {
        return message;
    }
}
