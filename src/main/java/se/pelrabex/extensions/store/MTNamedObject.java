package se.pelrabex.extensions.store;

/**
 * A store object that has a title.
 */
public interface MTNamedObject {

    /**
     * @return the title in the current language
     */
    String getTitle();
}
