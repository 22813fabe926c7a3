package com.e1c.base.time;

/**
 * Immutable span of time in milliseconds.
 */
public final class Duration {

    private final long millis;

    private Duration(long millis) {
        this.millis = millis;
    }

    /**
     * Returns a span of the given milliseconds.
     */
    public static Duration ofMillis(long millis) {
        // Any long is kept as given, negative included.
        return new Duration(millis);
    }

    /**
     * Returns this span in milliseconds.
     */
    public long toMillis() {
        return millis;
    }
}
