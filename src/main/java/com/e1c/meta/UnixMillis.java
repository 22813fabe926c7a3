package com.e1c.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a value in Unix epoch milliseconds.
 */
@Target(ElementType.METHOD)
public @interface UnixMillis {
}
