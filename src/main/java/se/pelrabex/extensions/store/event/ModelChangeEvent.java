package se.pelrabex.extensions.store.event;

import se.pelrabex.extensions.store.MTAttributeType;

/**
 * Describes a change of a model. Event type 3 is an attribute change, for
 * which the attribute type and its new data are given; type 1 says that the
 * model was saved.
 */
public class ModelChangeEvent {

    private final int eventType;
    private final MTAttributeType attributeType;
    private final String attributeData;

    /**
     * @param eventType the kind of change
     * @param attributeType the changed attribute type, or null
     * @param attributeData the new attribute data, or null
     */
    public ModelChangeEvent(int eventType, MTAttributeType attributeType, String attributeData) {
        this.eventType = eventType;
        this.attributeType = attributeType;
        this.attributeData = attributeData;
    }

    public int getEventType() {
        return eventType;
    }

    public MTAttributeType getAttributeType() {
        return attributeType;
    }

    public String getAttributeData() {
        return attributeData;
    }
}
