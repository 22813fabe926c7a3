package com.e1c.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a call meant to return quickly.
 */
@Target(ElementType.METHOD)
public @interface Fast {

    /**
     * How quick the call is meant to be, as its declaration gives it.
     */
    int value();
}
