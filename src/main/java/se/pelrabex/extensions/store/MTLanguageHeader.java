package se.pelrabex.extensions.store;

/**
 * The lightweight description of a repository language.
 */
public interface MTLanguageHeader {

    /**
     * @return the full language
     */
    MTLanguage expand();
}
