/*
 * Adapts a list of mappable keys and a list of data objects to the generic mapping model, with
 * each key holding its own mapping state. The constructor records, for every key, which values it
 * is mapped to at that moment, so that reset can later restore that snapshot. map and unmap hand
 * the change to the key and fire an event only when the key reports that something changed.
 * getMappings rebuilds the current mappings by asking the key about each value in the value space.
 */
package se.pelrabex.mt.shell.widgets.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.mt.ui.mapping.UIAbstractMappingModel;

public class MTDataObjectMappingModel extends UIAbstractMappingModel<MTDataObjectMappable, MTDataObject> {

    private final List<? extends MTDataObject> valueSpace;
    private final List<MTDataObjectMappable> keySpace;
    private final Map<MTDataObjectMappable, Set<MTDataObject>> initialMap;
    private final String keySpaceTitle;
    private final String valueSpaceTitle;

    public MTDataObjectMappingModel(List<? extends MTDataObject> valueSpace, 
            List<MTDataObjectMappable> keySpace, String keySpaceTitle, String valueSpaceTitle) {
        this.valueSpace = valueSpace;
        this.keySpace = keySpace;
        this.initialMap = new HashMap<>();
        for ( MTDataObjectMappable key : keySpace ) {
            // If keySpace holds the same key twice, the existing set is reused and refilled with
            // the same values rather than replaced.
            Set<MTDataObject> symbols = initialMap.get(key);
            if ( symbols == null ) {
                symbols = new HashSet<>();
            }
            for ( MTDataObject value : valueSpace ) {
                if ( key.isMappedTo(value) ) {
                    symbols.add(value);
                }
            }
            this.initialMap.put(key, symbols);
        }
        
        this.keySpaceTitle = keySpaceTitle;
        this.valueSpaceTitle = valueSpaceTitle;
    }

    @Override
    public void reset(MTDataObjectMappable key) {
        super.reset(key);
        // The key must be one passed at construction; for any other key get returns null and the
        // loop throws NullPointerException.
        Set<MTDataObject> initialValues = initialMap.get(key);
        for ( MTDataObject value : initialValues ) {
            // Values go back through map, so listeners hear only about values the key reports as
            // newly mapped.
            map(key, value);
        }
    }

    public List<MTDataObjectMappable> getKeySpace() {
        // Copies are returned, so callers can change the returned list without changing the
        // model's key or value space.
        return new ArrayList<>(keySpace);
    }

    public List<MTDataObject> getValueSpace() {
        return new ArrayList<>(valueSpace);
    }

    @Override
    public void map(MTDataObjectMappable key, MTDataObject value) {
        if ( key.mapTo(value) ) {
            fireMappingAdded(key, value);
        }
    }

    @Override
    public void unmap(MTDataObjectMappable key, MTDataObject value) {
        if ( key.removeMapTo(value) ) {
            fireMappingRemoved(key, value);
        }
    }

    @Override
    public Collection<MTDataObject> getMappings(MTDataObjectMappable key) {
        // Reads the key's live state rather than initialMap, so the result reflects map and unmap
        // calls since construction; values outside the value space are never reported.
        Set<MTDataObject> mapped = new HashSet<>();
        for ( MTDataObject value : getValueSpace() ) {
            if ( key.isMappedTo(value) ) {
                mapped.add(value);
            }
        }
        return mapped;
    }

    @Override
    public String keyToString(MTDataObjectMappable key) {
        return key.getTitle();
    }

    @Override
    public String valueToString(MTDataObject value) {
        return value.getTitle();
    }
    
    /**
     * Returns the title of the key space.
     *
     * @return the key space title.
     */
    public String getKeySpaceTitle() {
        return keySpaceTitle;
    }
    
    /**
     * Returns the title of the value space.
     *
     * @return the value space title.
     */
    public String getValueSpaceTitle() {
        return valueSpaceTitle;
    }
    
}
