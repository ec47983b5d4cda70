package se.pelrabex.extensions.store;

/**
 * Data a data provider keeps in the repository.
 */
public interface MTPluginData extends MTPluginDataOperations.Data {

    void setBinaryContent(byte[] content);

    /**
     * Stores the data.
     */
    void save();
}
