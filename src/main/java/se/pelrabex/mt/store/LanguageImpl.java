/*
 * Holds one language of a local repository as fixed values. Equality and hashing go by the UUID
 * alone, while the text form shows the title with the locale appended when one is set.
 */
package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * A language of a local repository.
 */
class LanguageImpl implements MTLanguage {

    private final long id;
    private final String uuid;
    private final String title;
    private final String locale;
    private final boolean defaultLanguage;

    LanguageImpl(long id, String uuid, String title, String locale, boolean defaultLanguage) {
        this.id = id;
        this.uuid = uuid;
        this.title = title;
        this.locale = locale;
        this.defaultLanguage = defaultLanguage;
    }

    @Override
    public long getID() {
        return id;
    }

    @Override
    public boolean isDefaultLanguage() {
        return defaultLanguage;
    }

    /**
     * @return this language, which is already complete
     */
    @Override
    public MTLanguage expand() {
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the UUID counts, so two objects with different ids but the same UUID are equal;
        // hashCode below uses the same field to stay consistent.
        return obj instanceof LanguageImpl && ((LanguageImpl) obj).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        // For example, title "Svenska" with locale "sv" gives "Svenska (sv)", while a null or
        // empty locale gives just "Svenska".
        return locale == null || locale.isEmpty() ? title : title + " (" + locale + ")";
    }
}
