package com.e1c.meta;

/**
 * Marks a method that may return null.
 */
public @interface ReturnNull {
}
