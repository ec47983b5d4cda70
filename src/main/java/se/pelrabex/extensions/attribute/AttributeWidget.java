package se.pelrabex.extensions.attribute;

import java.util.Set;

/**
 * Common part of the widgets that show or edit attribute values of a
 * certain data type.
 */
public interface AttributeWidget {

    /**
     * The kinds of places a widget can be shown in.
     */
    enum WidgetType {
        /** A cell of the attribute table. */
        CELL
    }

    /**
     * @return the unique id of this widget
     */
    String getID();

    /**
     * @return the display name of this widget
     */
    String getName();

    /**
     * @param type an attribute data type
     * @return true if this widget handles values of the given data type
     */
    boolean isSupported(AttributeDataType type);

    /**
     * @return the kinds of places this widget can be shown in
     */
    Set<WidgetType> getSupportedWidgetTypes();

    /**
     * Prepares a value for presentation or editing. Called off the event
     * dispatching thread.
     *
     * @param value the raw value
     * @param refinement the refinement of the attribute type
     * @param dataType the data type of the value, may be null
     * @param valueHolderUUID the UUID of the object holding the value, may be null
     * @return the prepared value
     */
    PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType, String valueHolderUUID);
}
