package com.e1c.meta;

/**
 * Marks a value in Unix epoch milliseconds.
 */
public @interface UnixMillis {
}
