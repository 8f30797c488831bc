package com.belbelio.debug.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks {@link IDebugService} methods that are safe to call from any thread. The
 * {@link DebugServiceWrapper} runs them directly on the calling thread instead of
 * passing them through the {@link SingleThreader}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ThreadSafe
{

}
