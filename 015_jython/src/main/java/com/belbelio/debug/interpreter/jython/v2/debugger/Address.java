package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.addresses.IAddress;

import org.python.core.PyInteger;
import org.python.core.PyLong;
import org.python.core.PyObject;
import org.python.core.PyString;

/**
 * Wrapper for IAddress that handle the {@link IAddress#getAddress()} as a long.
 * 
 */
public class Address {
	/** The Address that is being wrapped. */
	private IAddress address;

	public Address(IAddress address) {
		this.address = address;
	}

	/**
	 * Returns this boxed Address as an int.  If the target address is greater than 
	 * would fit within an int, it will be returned as a Long. 
	 * 
	 * @return This boxed Address as an int
	 */
	public PyObject __int__() {
		// Addresses up to Integer.MAX_VALUE fit a PyInteger. For example, 0x7FFFFFFF stays an int,
		// while 0x80000000 (2147483648) is returned through __long__ instead.
		if (address.getAddress() <= Integer.MAX_VALUE)
			return new PyInteger(Long.valueOf(address.getAddress()).intValue());
		else
			return __long__();
	}

	/**
	 * Returns this boxed Address as a Long.
	 * 
	 * @return This boxed Address as a Long
	 */
	public PyObject __long__() {
		return new PyLong(address.getAddress());
	}

	/**
	 * Returns this boxed Address as a String.
	 * 
	 * @return This boxed Address as a String.
	 */
	public PyString __str__() {
		return new PyString(address.toString());
	}

	/**
	 * Returns this boxed Address as a String.
	 * 
	 * @return This boxed Address as a String.
	 */
	public PyString __repr__() {
		return __str__();
	}

	/**
	 * Adds the received parameter to the internal address.
	 * 
	 * @param other
	 *            The number to add.
	 * 
	 * @return A new Address with the added number, or <code>null</code> if <code>other</code> is not a number
	 */
	public Address __add__(PyObject other) {
		// Only PyInteger and PyLong are accepted as offsets. Any other operand, including a Python
		// float, gives null rather than an exception.
		if (other instanceof PyInteger)
			return new Address(address.addOffset(((PyInteger) other).asInt()));
		if (other instanceof PyLong)
			return new Address(address.addOffset(((PyLong) other).asLong()));
		return null;
	}

	/**
	 * Subtracts the received parameter from the internal address. 
	 * 
	 * @param other
	 *            The number to subtract.
	 * 
	 * @return A new Address with the subtracted number, or <code>null</code> if <code>other</code> is not a number
	 */
	public Address __sub__(PyObject other) {
		// Subtraction is addOffset with the operand negated, so __sub__(4) calls addOffset(-4) on
		// the wrapped address.
		if (other instanceof PyInteger)
			return new Address(address.addOffset(-((PyInteger) other).asInt()));
		if (other instanceof PyLong)
			return new Address(address.addOffset(-((PyLong) other).asLong()));
		return null;
	}

	/**
	 * @return The wrapped Address
	 */
	IAddress getAddress() {
		// Package-private, so only classes in this package can unwrap the IAddress.
		return address;
	}

}
