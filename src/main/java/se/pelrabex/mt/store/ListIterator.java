package se.pelrabex.mt.store;

import java.util.Iterator;
import java.util.List;

/**
 * An {@link se.pelrabex.extensions.store.MTIterator} over a list.
 *
 * @param <T> the type of the objects
 */
class ListIterator<T> implements se.pelrabex.extensions.store.MTIterator<T> {

    private final Iterator<T> iterator;

    ListIterator(List<T> list) {
        this.iterator = list.iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public T next() {
        return iterator.next();
    }
}
