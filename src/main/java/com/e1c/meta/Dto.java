package com.e1c.meta;

/**
 * Marks a plain data carrier: public fields, no behaviour.
 */
public @interface Dto {
}
