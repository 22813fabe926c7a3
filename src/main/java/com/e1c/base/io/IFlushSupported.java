/*
 * Declares a boolean flush and lastFlushTime, annotated as Unix epoch milliseconds.
 */
package com.e1c.base.io;

import com.e1c.meta.UnixMillis;

public interface IFlushSupported {

    boolean flush();

    @UnixMillis
    long lastFlushTime();
}
