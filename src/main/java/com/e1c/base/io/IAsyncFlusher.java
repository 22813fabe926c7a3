/*
 * Declares claimFlush, which takes an IFlushSupported object and returns a boolean result.
 */
package com.e1c.base.io;

import com.e1c.meta.Fast;

public interface IAsyncFlusher {

    @Fast(100)
    boolean claimFlush(IFlushSupported obj);
}
