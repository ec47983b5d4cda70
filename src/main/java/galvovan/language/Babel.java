package galvovan.language;

import java.util.Locale;
import java.util.ResourceBundle;

import galvovan.ApplicationProperties;

/**
 * Serves the user interface texts. The texts live in the resource bundle
 * {@code LangBundle} (the base file is English); the language the user chose
 * is kept in the application properties and applies from the next start, as
 * most texts are read once when a window or class is set up.
 * <p>
 * The instance is created on first use, which may be from a static
 * initialiser of any class.
 */
public final class Babel {

    /** The application property holding the ISO name of the chosen language. */
    static final String LANGUAGE_PROPERTY = "language";

    private static final String BUNDLE_NAME = "LangBundle";

    /**
     * The languages the program ships texts for.
     */
    public enum Language {
        ENGLISH(Locale.ENGLISH);

        private final Locale locale;

        Language(Locale locale) {
            this.locale = locale;
        }

        /**
         * @return the ISO 639 code of the language, e.g. "en"
         */
        public String getISOName() {
            return locale.getLanguage();
        }

        Locale getLocale() {
            return locale;
        }

        /**
         * @return the language with the given ISO 639 code, or null if the
         * program has no texts in that language
         */
        static Language forISOName(String isoName) {
            for (Language language : values()) {
                if (language.getISOName().equalsIgnoreCase(isoName)) {
                    return language;
                }
            }
            return null;
        }
    }

    private static final class Holder {
        static final Babel INSTANCE = new Babel();
    }

    private final Language currentLanguage;

    private Babel() {
        Language chosen = Language.forISOName(ApplicationProperties.getProperty(LANGUAGE_PROPERTY));
        if (chosen == null) {
            chosen = Language.forISOName(Locale.getDefault().getLanguage());
        }
        currentLanguage = chosen != null ? chosen : Language.ENGLISH;
    }

    /**
     * @return the one instance, created on the first call
     */
    public static Babel getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * @return the texts of the current language. Keys missing from that
     * language fall back to the English base bundle, never to the texts of
     * the system's locale.
     */
    public ResourceBundle getLanguageBundle() {
        return ResourceBundle.getBundle(BUNDLE_NAME, currentLanguage.getLocale(),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }

    /**
     * @return the language the texts are shown in during this run
     */
    public Language getCurrentLanguage() {
        return currentLanguage;
    }

    /**
     * Makes the current language the JVM's default locale, so that code that
     * loads {@code LangBundle} by itself, and Swing's own texts, use it too.
     */
    public void setDefaultLocale() {
        Locale.setDefault(currentLanguage.getLocale());
    }
}
