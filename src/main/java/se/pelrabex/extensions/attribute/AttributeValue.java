package se.pelrabex.extensions.attribute;

/**
 * A raw attribute value together with the UUID of the object holding it.
 * Instances are compared by identity.
 */
public class AttributeValue {

    /** The raw value. */
    public final String rawValue;

    /** The UUID of the object holding the value. */
    public final String valueHolderUUID;

    /**
     * @param rawValue the raw value
     * @param valueHolderUUID the UUID of the object holding the value
     */
    public AttributeValue(String rawValue, String valueHolderUUID) {
        this.rawValue = rawValue;
        this.valueHolderUUID = valueHolderUUID;
    }
}
