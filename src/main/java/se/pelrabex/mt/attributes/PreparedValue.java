package se.pelrabex.mt.attributes;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.PreparedAttribute;

/**
 * A prepared attribute value: the raw value with the refinement and data
 * type it belongs to. Immutable, so it can be made off the event
 * dispatching thread.
 */
class PreparedValue implements PreparedAttribute {

    private final String value;
    private final String refinement;
    private final AttributeDataType dataType;

    /**
     * @param value the raw value; null is kept as the empty string
     * @param refinement the refinement of the attribute type, may be null
     * @param dataType the data type of the value, may be null
     */
    PreparedValue(String value, String refinement, AttributeDataType dataType) {
        this.value = value == null ? "" : value;
        this.refinement = refinement;
        this.dataType = dataType;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getRefinement() {
        return refinement;
    }

    @Override
    public AttributeDataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return value;
    }
}
