package se.pelrabex.config;

/**
 * One entry of a list-valued preference.
 *
 * @param <T> the type of preference held by the entry
 */
public class PreferenceListEntry<T extends Preference> {

    private final T entry;

    /**
     * @param entry the preference held by this entry
     */
    public PreferenceListEntry(T entry) {
        this.entry = entry;
    }

    /**
     * @return the preference held by this entry
     */
    public T getEntry() {
        return entry;
    }
}
