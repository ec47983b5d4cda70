package se.pelrabex.mt.ui.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;

import javax.swing.event.EventListenerList;

/**
 * A model of a many-to-many mapping from keys to values, as edited in a
 * mapping view. Subclasses store the mappings and report changes with
 * {@link #fireMappingAdded} and {@link #fireMappingRemoved}.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public abstract class UIAbstractMappingModel<K, V> {

    /**
     * Listens for mappings being added or removed.
     *
     * @param <K> the key type
     * @param <V> the value type
     */
    public interface MappingListener<K, V> extends EventListener {

        /**
         * Called when a key has been mapped to a value.
         *
         * @param key the key
         * @param value the value
         */
        void mappingAdded(K key, V value);

        /**
         * Called when a mapping from a key to a value has been removed.
         *
         * @param key the key
         * @param value the value
         */
        void mappingRemoved(K key, V value);
    }

    private final EventListenerList listeners = new EventListenerList();

    /**
     * Adds a listener for mapping changes.
     *
     * @param l the listener
     */
    public void addMappingListener(MappingListener<K, V> l) {
        listeners.add(MappingListener.class, l);
    }

    /**
     * Removes a listener for mapping changes.
     *
     * @param l the listener
     */
    public void removeMappingListener(MappingListener<K, V> l) {
        listeners.remove(MappingListener.class, l);
    }

    /**
     * Removes all mappings of a key. Subclasses that keep an initial state
     * map the initial values again after calling this.
     *
     * @param key the key
     */
    public void reset(K key) {
        for (V value : new ArrayList<>(getMappings(key))) {
            unmap(key, value);
        }
    }

    /**
     * Maps a key to a value.
     *
     * @param key the key
     * @param value the value
     */
    public abstract void map(K key, V value);

    /**
     * Removes the mapping from a key to a value.
     *
     * @param key the key
     * @param value the value
     */
    public abstract void unmap(K key, V value);

    /**
     * Returns the values a key is mapped to.
     *
     * @param key the key
     * @return the mapped values
     */
    public abstract Collection<V> getMappings(K key);

    /**
     * Returns the text shown for a key.
     *
     * @param key the key
     * @return the display text
     */
    public abstract String keyToString(K key);

    /**
     * Returns the text shown for a value.
     *
     * @param value the value
     * @return the display text
     */
    public abstract String valueToString(V value);

    /**
     * Tells the listeners that a key has been mapped to a value.
     *
     * @param key the key
     * @param value the value
     */
    @SuppressWarnings("unchecked")
    protected void fireMappingAdded(K key, V value) {
        for (MappingListener<K, V> l : listeners.getListeners(MappingListener.class)) {
            l.mappingAdded(key, value);
        }
    }

    /**
     * Tells the listeners that a mapping has been removed.
     *
     * @param key the key
     * @param value the value
     */
    @SuppressWarnings("unchecked")
    protected void fireMappingRemoved(K key, V value) {
        for (MappingListener<K, V> l : listeners.getListeners(MappingListener.class)) {
            l.mappingRemoved(key, value);
        }
    }
}
