/*
 * Declares an empty class with no fields, methods or constructors.
 */
package com.belbelio.debug.core.interfaces.breakpoints;

public class BreakpointPropertiesSerialiser
{
}
