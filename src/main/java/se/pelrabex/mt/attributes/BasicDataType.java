package se.pelrabex.mt.attributes;

import se.pelrabex.extensions.attribute.AttributeDataType;

/**
 * One of the program's own attribute data types, known by its id.
 */
class BasicDataType implements AttributeDataType {

    /** Descriptions: plain text that may hold several lines. */
    static final String RICH_TEXT = "se.pelrabex.rich.text";
    /** One line of plain text. */
    static final String TEXT = "se.pelrabex.text";
    /** A decimal number stored as text with '.' as decimal point. */
    static final String NUMBER = "se.pelrabex.number";

    private final String id;

    BasicDataType(String id) {
        this.id = id;
    }

    @Override
    public String getID() {
        return id;
    }

    /**
     * @param type a data type, may be null
     * @return true if the data type is one of the program's own
     */
    static boolean isBasic(AttributeDataType type) {
        return isRichText(type) || is(type, TEXT) || isNumber(type);
    }

    /**
     * @param type a data type, may be null
     * @return true if the data type is the number type
     */
    static boolean isNumber(AttributeDataType type) {
        return is(type, NUMBER);
    }

    /**
     * @param type a data type, may be null
     * @return true if the data type is the rich text type
     */
    static boolean isRichText(AttributeDataType type) {
        return is(type, RICH_TEXT);
    }

    private static boolean is(AttributeDataType type, String id) {
        return type != null && id.equals(type.getID());
    }

    @Override
    public String toString() {
        return id;
    }
}
