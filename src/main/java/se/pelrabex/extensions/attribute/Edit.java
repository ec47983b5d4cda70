package se.pelrabex.extensions.attribute;

/**
 * An ongoing edit of one attribute value, handed to an
 * {@link AttributeEditor}.
 */
public interface Edit {

    /**
     * @return the prepared value being edited
     */
    PreparedAttribute getPreparedAttribute();

    /**
     * Sets the new raw value of the edited attribute.
     *
     * @param value the new value
     */
    void setValue(String value);
}
