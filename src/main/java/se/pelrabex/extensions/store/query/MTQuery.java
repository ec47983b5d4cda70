package se.pelrabex.extensions.store.query;

/**
 * A query over the objects of a workspace.
 */
public interface MTQuery {

    /**
     * What query results can be sorted on.
     */
    enum SortColumn {
        TITLE
    }
}
