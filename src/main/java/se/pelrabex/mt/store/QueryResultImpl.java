package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.query.MTQueryResult;

/**
 * The result of a query: the found objects in result order.
 */
class QueryResultImpl implements MTQueryResult {

    private final List<Long> ids;
    private final List<?> objects;

    /**
     * @param ids the ids of the found objects, in result order
     * @param objects the found objects, in result order
     */
    QueryResultImpl(List<Long> ids, List<?> objects) {
        this.ids = ids;
        this.objects = objects;
    }

    @Override
    public List<Long> getIDs(Class<?> type) {
        return new ArrayList<>(ids);
    }

    @Override
    public <T> MTIterator<T> getIterator(Class<T> type) {
        return new ListIterator<>(cast(type));
    }

    @Override
    public <T> MTIterator<T> getHeaderIterator(Class<T> type) {
        return new ListIterator<>(cast(type));
    }

    private <T> List<T> cast(Class<T> type) {
        List<T> result = new ArrayList<>(objects.size());
        for (Object object : objects) {
            result.add(type.cast(object));
        }
        return result;
    }
}
