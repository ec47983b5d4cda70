package se.pelrabex.extensions.store;

/**
 * Operations a data provider performs on its own plugin data, such as moving
 * language specific content from one language to another.
 */
public interface MTPluginDataOperations {

    /**
     * Plugin data as handed to a provider.
     */
    interface Data {

        byte[] getBinaryContent();
    }

    /**
     * @param data the data to rewrite
     * @param fromLangUUID the UUID of the language to replace
     * @param toLangUUID the UUID of the language to replace it with
     * @return the rewritten binary content, or null to keep it
     */
    byte[] replaceBinaryData(Data data, String fromLangUUID, String toLangUUID);

    /**
     * @param data the data to rewrite
     * @param fromLangUUID the UUID of the language to replace
     * @param toLangUUID the UUID of the language to replace it with
     * @return the rewritten text content
     */
    String replaceTextData(Data data, String fromLangUUID, String toLangUUID);
}
