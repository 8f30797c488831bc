/*
 * Declares an empty class with no fields or methods.
 */
package com.belbelio.debug.service.registers;

public class IRegisterValue {
}
