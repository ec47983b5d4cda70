package se.pelrabex.extensions.store;

import java.util.Date;

/**
 * One entry of the revision log of a model.
 */
public interface MTRevisionLogEntry {

    /**
     * @return when the entry was recorded
     */
    Date getTimestamp();
}
