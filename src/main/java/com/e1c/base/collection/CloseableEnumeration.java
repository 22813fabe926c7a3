package com.e1c.base.collection;

import java.io.Closeable;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * An enumeration over a resource that is released by close(), usable in for-each and
 * try-with-resources.
 */
public interface CloseableEnumeration<T> extends Enumeration<T>, Iterable<T>, Closeable {

    @Override
    default Iterator<T> iterator() {
        // Every iterator reads the same enumeration, so a second for-each sees only what the first
        // left.
        return asIterator();
    }

    /**
     * Releases the resource, with no checked exception.
     */
    @Override
    void close();
}
