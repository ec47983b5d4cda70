package se.pelrabex.extensions.attribute;

/**
 * One entry of a batch prepared by
 * {@link AttributePresenter#prepareBatch}: the value and what it was
 * prepared into.
 */
public class PreparedBatchEntry {

    /** The prepared value. */
    public final PreparedAttribute prepared;

    /** The value that was prepared. */
    public final AttributeValue value;

    /**
     * @param prepared the prepared value
     * @param value the value that was prepared
     */
    public PreparedBatchEntry(PreparedAttribute prepared, AttributeValue value) {
        this.prepared = prepared;
        this.value = value;
    }
}
