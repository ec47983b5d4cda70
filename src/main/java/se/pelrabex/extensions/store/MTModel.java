package se.pelrabex.extensions.store;

/**
 * A model with its titles and attributes, but without its content.
 */
public interface MTModel extends MTModelHeader, MTDataObject {

    @Override
    String getUUID();

    @Override
    String getTitle();

    /**
     * @param language the language to read
     * @return the title in the given language
     */
    String getTitle(MTLanguage language);

    /**
     * Sets the title in the current language.
     *
     * @param title the new title
     */
    void setTitle(String title);

    /**
     * @param language the language to write
     * @param title the new title in that language
     */
    void setTitle(MTLanguage language, String title);

    /**
     * @return true if the model revision is locked (approved) and may not be
     * changed
     */
    boolean isRevisionLocked();

    /**
     * Stores the model.
     *
     * @throws MTRemoteChangeException if the model is locked by another user
     * or has been changed since it was read
     */
    void save() throws MTRemoteChangeException;
}
