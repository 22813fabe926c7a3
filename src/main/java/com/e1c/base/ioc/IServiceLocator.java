/*
 * Looks up a service by Class; the caller's context infers T, and the result is annotated as
 * possibly null.
 */
package com.e1c.base.ioc;

import com.e1c.meta.Fast;
import com.e1c.meta.ReturnNull;

public interface IServiceLocator {

    @ReturnNull
    @Fast(80)
    <T> T getService(Class<?> type);
}
