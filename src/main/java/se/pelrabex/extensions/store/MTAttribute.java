package se.pelrabex.extensions.store;

/**
 * The value of one attribute (field) on a model or symbol.
 */
public interface MTAttribute {

    /**
     * @return the data in the current language
     */
    String getData();

    /**
     * @param language the language to read
     * @return the data in the given language
     */
    String getData(MTLanguage language);

    /**
     * Sets the data in the current language.
     *
     * @param data the new data
     */
    void setData(String data);

    MTAttributeType getType();

    /**
     * @return true if the attribute holds no data
     */
    boolean isEmpty();
}
