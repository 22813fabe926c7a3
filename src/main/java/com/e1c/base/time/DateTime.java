package com.e1c.base.time;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Immutable local date and time, truncated to the second.
 */
public final class DateTime implements IDateTime {

    private final LocalDateTime value;

    private DateTime(LocalDateTime value) {
        // Times in the same second compare equal, so a range bound matches records exactly:
        // 23:59:58.7 becomes 23:59:58.
        this.value = value.truncatedTo(ChronoUnit.SECONDS);
    }

    /**
     * Returns the given local date and time, truncated to the second.
     */
    public static DateTime of(LocalDateTime value) {
        return new DateTime(value);
    }

    /**
     * Returns the local clock's current time, truncated to the second.
     */
    public static DateTime now() {
        return new DateTime(LocalDateTime.now());
    }

    @Override
    public LocalDateTime toLocalDateTime() {
        return value;
    }

    @Override
    public int compareTo(IDateTime other) {
        // Compares with any IDateTime, while equals accepts only DateTime, so a result of 0 need
        // not mean equal.
        return value.compareTo(other.toLocalDateTime());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DateTime && value.equals(((DateTime) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
