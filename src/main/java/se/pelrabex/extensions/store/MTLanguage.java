package se.pelrabex.extensions.store;

/**
 * A language that titles and attributes of a repository are written in.
 */
public interface MTLanguage extends MTLanguageHeader {

    long getID();

    /**
     * @return true if this is the default language of the repository
     */
    boolean isDefaultLanguage();
}
