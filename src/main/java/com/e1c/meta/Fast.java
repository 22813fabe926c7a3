package com.e1c.meta;

/**
 * Marks a call meant to return quickly.
 */
public @interface Fast {

    /**
     * How quick the call is meant to be, as its declaration gives it.
     */
    int value();
}
