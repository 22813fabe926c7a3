package com.e1c.base.time;

import java.time.LocalDateTime;

/**
 * A local date and time to the second.
 */
public interface IDateTime extends Comparable<IDateTime> {

    /**
     * Returns this moment as a local date and time.
     */
    LocalDateTime toLocalDateTime();
}
