package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTRepository;

/**
 * Notified when attribute types of a repository are added, removed or
 * changed.
 */
public interface MTAttributeTypeListener {

    void attributeTypeAdded(MTAttributeType attributeType, MTRepository repository);

    void attributeTypeRemoved(MTAttributeType attributeType, MTRepository repository);

    void attributeTypeChanged(MTAttributeType attributeType, MTRepository repository);
}
