package se.pelrabex.extensions.attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTLanguage;

/**
 * A widget that presents attribute values of the data types it supports.
 */
public interface AttributePresenter extends AttributeWidget {

    /**
     * Creates the Swing component showing a prepared value.
     *
     * @param prepared the prepared value
     * @param type the kind of place the component is shown in
     * @return the component
     */
    JComponent createSwingPresenter(PreparedAttribute prepared, AttributeWidget.WidgetType type);

    /**
     * @param prepared a prepared value
     * @return a plain text presentation of the value
     */
    String stringPresentation(PreparedAttribute prepared);

    /**
     * @param refinement the refinement of the attribute type
     * @param language the current language
     * @param dataType the data type of the values
     * @return a comparator sorting prepared values of the data type
     */
    Comparator<PreparedAttribute> getComparator(String refinement, MTLanguage language, AttributeDataType dataType);

    /**
     * Prepares many values of the same attribute type at once. Called off the
     * event dispatching thread. The default prepares each value by itself;
     * presenters that can share work between values override it.
     *
     * @param values the values to prepare
     * @param language the current language
     * @param refinement the refinement of the attribute type
     * @param dataType the data type of the values, may be null
     * @return one entry for each value, holding that same value object
     */
    default Collection<PreparedBatchEntry> prepareBatch(List<AttributeValue> values, MTLanguage language,
            String refinement, AttributeDataType dataType) {
        List<PreparedBatchEntry> result = new ArrayList<>(values.size());
        for (AttributeValue value : values) {
            PreparedAttribute prepared = prepare(value.rawValue, refinement, dataType, value.valueHolderUUID);
            result.add(new PreparedBatchEntry(prepared, value));
        }
        return result;
    }
}
