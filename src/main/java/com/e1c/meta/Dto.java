package com.e1c.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a plain data carrier: public fields, no behaviour.
 */
@Target(ElementType.TYPE)
public @interface Dto {
}
