package se.pelrabex.mt.shell.widgets.mapping;

import se.pelrabex.extensions.store.MTDataObject;

public interface MTDataObjectMappable {
    
    /**
     * Returns the title of the mappable.
     *
     * @return the title.
     */
    String getTitle();

    /**
     * Returns true only when the mapping changed, because the model fires a mapping-added event
     * only then.
     */
    boolean mapTo(MTDataObject dataObject);

    /**
     * Returns true only when a mapping was removed, because the model fires a mapping-removed
     * event only then.
     */
    boolean removeMapTo(MTDataObject dataObject);
    
    /**
     * Check if this mappable is mapped to the given data object.
     * @param dataObject
     * @return true if a mapping exists for the given data object
     */
    boolean isMappedTo(MTDataObject dataObject);
    
}
