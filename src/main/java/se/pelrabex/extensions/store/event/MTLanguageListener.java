package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * Notified when repository languages are added, edited or removed, and when
 * the current language changes.
 */
public interface MTLanguageListener {

    void languageAdded(MTLanguage language);

    void languageEdited(MTLanguage language);

    void languageRemoved(MTLanguage language);

    /**
     * @param oldLanguage the previous current language
     * @param newLanguage the new current language
     */
    void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage);
}
