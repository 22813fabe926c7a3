package com.e1c.base.collection;

import java.util.List;

/**
 * A list of the lines read, in the order read.
 */
public interface ILineList<T> extends List<T> {
}
