package se.pelrabex.extensions.attribute;

import java.util.List;

/**
 * Aggregates the values of one attribute column (for example a sum or a
 * count) shown in the footer of the attribute table.
 */
public interface AttributeAggregator {

    /**
     * @return the unique id of this aggregator
     */
    String getID();

    /**
     * @return the display name of this aggregator
     */
    String getName();

    /**
     * @param type an attribute data type
     * @return true if values of the given data type can be aggregated
     */
    boolean isSupported(AttributeDataType type);

    /**
     * Prepares one value for aggregation. Called off the event dispatching
     * thread.
     *
     * @param value the raw value
     * @param refinement the refinement of the attribute type
     * @param dataType the data type of the value, may be null
     * @return the prepared value
     */
    PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType);

    /**
     * Aggregates prepared values. Called off the event dispatching thread.
     *
     * @param scalars the prepared values
     * @return the aggregated value
     */
    PreparedAttribute aggregate(List<PreparedAttribute> scalars);
}
