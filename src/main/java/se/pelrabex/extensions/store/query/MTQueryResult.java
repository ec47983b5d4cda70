package se.pelrabex.extensions.store.query;

import java.util.List;

import se.pelrabex.extensions.store.MTIterator;

/**
 * The result of an executed query.
 */
public interface MTQueryResult {

    /**
     * @param type the kind of object the ids are wanted for, e.g.
     * {@code MTSymbolHeader.class}
     * @return the ids of the found objects, in result order
     */
    List<Long> getIDs(Class<?> type);

    /**
     * @param <T> the object type
     * @param type the full object type, e.g. {@code MTSymbol.class}
     * @return the found objects, in result order
     */
    <T> MTIterator<T> getIterator(Class<T> type);

    /**
     * @param <T> the header type
     * @param type the header type, e.g. {@code MTModelHeader.class}
     * @return headers of the found objects, in result order
     */
    <T> MTIterator<T> getHeaderIterator(Class<T> type);
}
