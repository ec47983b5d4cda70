package galvovan.repository.manager;

/**
 * The outcome of creating a repository folder: the new folder, or why it
 * could not be created.
 */
public class CreateFolderResult {

    /**
     * Tells whether the folder was created, and if not, why.
     */
    public enum Message {
        OK,
        EXISTING_REPOSITORY,
        EXISTING_FOLDER,
        ILLEGAL_CHARACTERS
    }

    private final RepositoryFolder folder;
    private final Message message;

    /**
     * @param folder the new folder, or null if none was created
     * @param message the outcome
     */
    public CreateFolderResult(RepositoryFolder folder, Message message) {
        this.folder = folder;
        this.message = message;
    }

    /**
     * @return the new folder, or null if none was created
     */
    public RepositoryFolder getFolder() {
        return folder;
    }

    public Message getMessage() {
        return message;
    }
}
