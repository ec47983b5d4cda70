package se.pelrabex.extensions.attribute;

/**
 * A data type of attribute values. The id is the value stored as data type
 * of an attribute type in the repository.
 */
public interface AttributeDataType {

    /**
     * @return the id of this data type, matched against the data type of an
     * attribute type
     */
    String getID();
}
