package com.belbelio.debug.interpreter.jython.debugger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that {@link EngineTaskSubmitter} must execute this method in non
 * engine thread.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface RunOutsideTheEngineThread
{
}
