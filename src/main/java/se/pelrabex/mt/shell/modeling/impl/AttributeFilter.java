/*
 * Keeps, for each current symbol type and for the one model type it serves, the set of attribute
 * types naturally connected to that type, and lets callers hide or show attribute columns per
 * type. The constructor builds this cache from the given attributes and the event handler's
 * current symbol types. It then subscribes to attribute-type and symbol-type events so that the
 * cache and the `known` set follow additions, changes and removals. getNaturalConnections and
 * getConnections read the cache and sort by each attribute's position on the type, with
 * getConnections also dropping attributes hidden for this model type. Every mutation ends by
 * notifying the FilterListeners.
 */
package se.pelrabex.mt.shell.modeling.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;

/**
 * Filter for attributes.
 */
public class AttributeFilter {
    /**
     * Cache from object type to its connected attribute types; keys are created only by putAll and
     * symbolTypeAdded, so lookups for any other type find nothing.
     */
    private final Map<Type, Set<MTAttributeType>> all;
    /**
     * The model type whose visibility settings are read and written, and the single key under
     * which diagram-level attributes are cached.
     */
    private final ModelType appliesTo;
    private final List<FilterListener> listeners;
    private final AttributeEventHandler eventHandler;
    /**
     * Every attribute type seen so far, whether or not it connects to a cached type;
     * symbolTypeAdded scans it to fill the set for a newly appearing symbol type.
     */
    private final Set<MTAttributeType> known;

    
    
    /**
     * Called synchronously, in registration order, after every change to the cache or to a
     * visibility flag.
     */
    public static interface FilterListener {
        public void filterStateChanged();
    }
    
    public AttributeFilter(final ModelType appliesTo,
                          AttributeEventHandler eventHandler,
                          Collection<MTAttributeType> attributes) {
        all = new HashMap<>();
        this.appliesTo = appliesTo;
        listeners = new ArrayList<>();
        this.eventHandler = eventHandler;
        known = new HashSet<>(attributes);

        // Symbol types get their entries first, then appliesTo, so model-connected attributes end
        // up under the model key.
        for (Type t : eventHandler.getCurrentSymbolTypes()) {
            putAll(t, attributes);
        }
        putAll(appliesTo, attributes); //for diagram-level attributes

        // Attribute value changes do not alter which types an attribute connects to, so only the
        // type-level events touch the cache.
        eventHandler.addAttributeListener(new AttributeEventHandler.AttributeListener() {
            @Override
            public void attributeChanged(MTSymbolHeader symbol, MTAttributeType type, String data) {
                //do nothing
            }
            @Override
            public void attributeChanged(MTModelHeader model, MTAttributeType type, String data) {
                //do nothing
            }
            @Override
            public void attributeTypeAdded(MTAttributeType type) {
                // Only existing keys are checked, so a new attribute type never creates a key of
                // its own.
                known.add(type);
                for (Type t : all.keySet()) {
                    if (isNaturallyConnected(type, t)) {
                        all.get(t).add(type);
                    }
                }
                fireFilterStateChanged();
            }
            @Override
            public void attributeTypeChanged(MTAttributeType type) {
                // Removing before adding replaces the stored instance with the new one, because
                // HashSet.add leaves an equal element in place; the same is done in each per-type
                // set.
                known.remove(type);
                known.add(type);
                for (Type t : all.keySet()) {
                    if (isNaturallyConnected(type, t)) {
                        all.get(t).remove(type);
                        all.get(t).add(type);
                    } else {
                        // Drops the attribute from types it no longer connects to after the
                        // change.
                        all.get(t).remove(type);
                    }
                }
                fireFilterStateChanged();
            }
            @Override
            public void attributeTypeRemoved(MTAttributeType type) {
                known.remove(type);
                for (Type t : all.keySet()) {
                    all.get(t).remove(type);
                }
                fireFilterStateChanged();
            }
        });
        
        eventHandler.addTypeListener(new AttributeEventHandler.TypeListener() {
            @Override
            public void symbolTypeAdded(SymbolType type) {
                // Built from `known` rather than from the constructor's list, so attribute types
                // added later are included.
                Set<MTAttributeType> connected = new HashSet<>();
                for (MTAttributeType attribute : known) {
                    if (isNaturallyConnected(attribute, type)) {
                        connected.add(attribute);
                    }
                }
                all.put(type, connected);
                fireFilterStateChanged();
            }
            @Override
            public void symbolTypeRemoved(SymbolType type) {
                // With the key gone, getConnections returns an empty list for that type.
                all.remove(type);
                fireFilterStateChanged();
            }
            @Override
            public void modelTypeAdded(ModelType type) {
                //do nothing
            }
            @Override
            public void modelTypeRemoved(ModelType type) {
                //do nothing
            }
        });
    }
    
    /**
     * Returns all attribute types from all possible sources
     * @return all attribute types
     */
    public Collection<MTAttributeType> getAllAttributeTypes() {
        // Union over every key; an attribute connected to several types appears once because the
        // result is a set.
        Set<MTAttributeType> result = new HashSet<>();
        for (Set<MTAttributeType> set : all.values()) {
            result.addAll(set);
        }
        return result;
    }
    
    /**
     * Returns attributes that are connected natural way to the object type.
     * 
     * @param objectType the object type to get connection for
     * @return naturally bound attributes as a list, sorted by binding order
     */
    public List<MTAttributeType> getNaturalConnections(Type objectType) {
        // Any model type is mapped to appliesTo, the only model key in the cache; passing a
        // different ModelType still returns the diagram-level attributes.
        objectType = getRealType(objectType);
        List<MTAttributeType> result = new ArrayList<>(all.get(objectType));
        Collections.sort(result, new PositionComparator(objectType));
        return result;
    }

    /**
     * Returns attributes that are connected to the object type so that their 
     * representation as columns in table makes sense.
     * 
     * @param objectType object type to get attributes for
     * @return the attributes as a list, sorted by position on type, 
     * or empty list, if type is not in the 'all' attribute cache
     */
    public List<MTAttributeType> getConnections(Type objectType) {
        List<MTAttributeType> result = new ArrayList<>();
        // Unlike getNaturalConnections, the type is not mapped through getRealType, so a ModelType
        // other than appliesTo yields an empty list.
        if (!all.containsKey(objectType)) {
            return new ArrayList<>();
        }
        for (MTAttributeType attributeType : all.get(objectType)) {
            // Attributes hidden with addFilter for this (appliesTo, objectType) pair are left out.
            if (attributeType.isVisible(appliesTo, objectType)) {
                result.add(attributeType);
            }
        }
        Collections.sort(result, new PositionComparator(objectType));
        return result;
    }
    
    public final boolean isNaturallyConnected(MTAttributeType type, Type objectType) {
        // A model type connects when the attribute is flagged for models, a symbol type when the
        // attribute lists it among its connected symbol types; any other Type never connects.
        return (objectType instanceof ModelType)
                ? (type.isConnectedToModels())
                : ((objectType instanceof SymbolType)
                ? type.getConnectedSymbolTypes().keySet().contains((SymbolType) objectType)
                        : false);
    }
    
    public void addFilterListener(FilterListener listener) {
        listeners.add(listener);
    }

    public void removeFilterListener(FilterListener listener) {
        listeners.remove(listener);
    }
    
    public void addFilter(Type type, MTAttributeType attributeType) {
        // Filtering means hiding: visibility false for this model type and object type, so
        // getConnections stops returning the attribute.
        attributeType.setVisibility(appliesTo, type, false);
        // The save runs in the background, and listeners fire at once without waiting for it.
        queueSave(attributeType);
        fireFilterStateChanged();
    }
    
    public void removeFilter(Type type, MTAttributeType attributeType) {
        attributeType.setVisibility(appliesTo, type, true);
        queueSave(attributeType);
        fireFilterStateChanged();
    }
    
    /**
     * Rebuilds from scratch with the same steps as the constructor and replaces `known`, so later
     * symbolTypeAdded events use the new list.
     */
    public void setAttributeTypes(List<MTAttributeType> attributeTypes) {
        all.clear();
        known.clear();
        known.addAll(attributeTypes);
        for (Type t : eventHandler.getCurrentSymbolTypes()) {
            putAll(t, attributeTypes);
        }
        putAll(appliesTo, attributeTypes); //for diagram-level attributes
        fireFilterStateChanged();
    }
    
    private void queueSave(final MTAttributeType attributeType) {
        // Runs save off the event dispatch thread; no caller waits for it to finish.
        SwingWorker saver = new SwingWorker() {
            @Override
            protected Object doInBackground() throws Exception {
                attributeType.save();
                return null;
            }
        };
        saver.execute();
    }
    
    /**
     * Same connection rule as isNaturallyConnected; the new set replaces any existing one for t.
     */
    private void putAll(Type t, Collection<MTAttributeType> attributes) {
        Set<MTAttributeType> allSet = new HashSet<>();
        for (MTAttributeType attribute : attributes) {
            if (t instanceof ModelType && attribute.isConnectedToModels()) {
                allSet.add(attribute);
                continue;
            }
            if (t instanceof SymbolType 
                    && attribute.getConnectedSymbolTypes().containsKey((SymbolType) t)) {
                allSet.add(attribute);
            }
        }
        all.put(t, allSet);
    }

    private Type getRealType(Type objectType) {
        if (objectType instanceof ModelType) {
            objectType = appliesTo;
        }
        return objectType;
    }
    
    private void fireFilterStateChanged() {
        for (FilterListener l : listeners) {
            l.filterStateChanged();
        }
    }
    
    /**
     * Orders attributes by their position on one type: the model position for model types and the
     * per-symbol-type position for symbol types. For example, positions 2 and 0 put the second
     * attribute first. For other Type kinds every pair compares equal, so the sort keeps the set's
     * iteration order.
     */
    private static class PositionComparator implements Comparator<MTAttributeType> {
        private final Type type;
        
        public PositionComparator(Type type) {
            this.type = type;
        }

        @Override
        public int compare(MTAttributeType o1, MTAttributeType o2) {
            Integer pos1;
            Integer pos2;
            if (type instanceof ModelType) {
                pos1 =  o1.getConnectedToModelPosition();
                pos2 = o2.getConnectedToModelPosition();
            } else if (type instanceof SymbolType) {
                pos1 = o1.getConnectedSymbolTypes().get((SymbolType) type);
                pos2 = o2.getConnectedSymbolTypes().get((SymbolType) type);
            } else {
                return 0;
            }
            // Both positions must be non-null, that is, every sorted attribute needs a position on
            // this type.
            return pos1.compareTo(pos2);
        }
        
    }
}
