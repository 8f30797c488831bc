package com.belbelio.debug.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Mark methods on the debug server that are allowed to overtake
 * other calls during termination. During normal operations,
 * a method called from DS will wait for other calls to finish
 * their execution.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Interrupt
{

}
