package se.pelrabex.extensions.store;

import java.util.Iterator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * A one-pass iteration over store objects. It is its own iterator, so it can
 * be used in for-each loops and streamed, once.
 *
 * @param <T> the type of the objects
 */
public interface MTIterator<T> extends Iterator<T>, Iterable<T> {

    /**
     * @return this iterator
     */
    @Override
    default Iterator<T> iterator() {
        return this;
    }

    /**
     * @return a sequential stream over the remaining objects
     */
    default Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }
}
