package com.e1c.base.collection;

import java.util.ArrayList;

/**
 * An ILineList held in memory.
 */
public class LineList<T> extends ArrayList<T> implements ILineList<T> {
}
