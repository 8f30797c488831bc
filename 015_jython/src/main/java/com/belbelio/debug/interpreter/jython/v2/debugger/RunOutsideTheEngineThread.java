package com.belbelio.debug.interpreter.jython.v2.debugger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that will be run outside the engine thread. Methods
 * marked with this annotation must not interact with the target at all.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@interface RunOutsideTheEngineThread {

}
