package se.pelrabex.extensions.attribute;

/**
 * An attribute value that has been prepared for presentation or editing.
 * Preparing may be expensive and is done off the event dispatching thread.
 */
public interface PreparedAttribute {

    /**
     * @return the (raw) value that was prepared
     */
    String getValue();

    /**
     * @return the refinement of the attribute type the value belongs to
     */
    String getRefinement();

    /**
     * @return the data type of the value, may be null
     */
    AttributeDataType getDataType();
}
