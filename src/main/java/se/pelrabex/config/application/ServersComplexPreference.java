package se.pelrabex.config.application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.pelrabex.config.Preference;
import se.pelrabex.config.PreferenceListEntry;

/**
 * The list of repository servers given by the application profile.
 *
 * @param <T> the type of preference of the entries
 */
public class ServersComplexPreference<T extends Preference> implements Preference {

    private final List<PreferenceListEntry<? extends T>> list;

    /**
     * @param list the server entries, in the order they are presented
     */
    public ServersComplexPreference(List<PreferenceListEntry<? extends T>> list) {
        this.list = Collections.unmodifiableList(new ArrayList<>(list));
    }

    /**
     * @return the server entries, in the order they are presented; the list
     * cannot be modified
     */
    public List<PreferenceListEntry<? extends T>> getList() {
        return list;
    }
}
