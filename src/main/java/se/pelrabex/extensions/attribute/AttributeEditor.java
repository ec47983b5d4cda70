package se.pelrabex.extensions.attribute;

import javax.swing.JComponent;

/**
 * A widget that edits attribute values of the data types it supports.
 */
public interface AttributeEditor extends AttributeWidget {

    /**
     * Creates the Swing component editing a value.
     *
     * @param edit the edit holding the prepared value; receives the new value
     * @param callback callback to report the state of the edit to
     * @param type the kind of place the editor is shown in
     * @return the editor component
     */
    JComponent createSwingEditor(Edit edit, EditCallback callback, AttributeWidget.WidgetType type);
}
