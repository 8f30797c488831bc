package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.addresses.IAddress;

import org.python.core.PyInteger;
import org.python.core.PyLong;
import org.python.core.PyObject;
import org.python.core.PyString;

/**
 * An {@link Address} object is a wrapper around an ac5 Address
 * object. It implements operator overloading and {@link #__str__()}.
 */
public class Address {
	/** The AC5 Address object, which we wrap */
	private IAddress address;

	/**
	 * Construct an {@link Address} object from an AC5 Address
	 *
	 * @param address The AC5 Address
	 */
	Address(final IAddress address) {
		this.address = address;
	}

	/**
	 * Method used by Jython to implement the built-in "int"
	 * @return a {@link PyInteger} if the underlying address can be
	 *		represented by a Java "int" else use
	 *		 the PyLong representation
	 */
	public PyObject __int__() {
		// Values up to Integer.MAX_VALUE (2147483647) become a PyInteger. 0x80000000 and above go
		// to __long__, so large 64-bit addresses are not truncated.
		if (address.getAddress() <= Integer.MAX_VALUE) {
			return new PyInteger(Long.valueOf(address.getAddress()).intValue());
		} else {
			// Delegating keeps the int and long conversions producing the same numeric value.
			return __long__();
		}
	}

	/**
	 * Method used by Jython to implement the built-in "long"
	 * @return a {@link PyLong} ensuring that the Jython value not be truncated.
	 */
	public PyObject __long__() {
		return new PyLong(address.getAddress());
	}

	/**
	 * Method used by Jython to implement the built-in "str"
	 * @return the address as a Jython string
	 */
	public PyString __str__() {
		return new PyString(address.toString());
	}

	/**
	 * Method used by Jython to implement the "+" operator
	 * @param other the {@link PyObject} to be added to this address
	 * @return a new {@link Address} representing this address offset by "other"
	 */
	public Address __add__(final PyObject other) {
		// Only PyInteger and PyLong offsets are accepted. Any other operand type gives null rather
		// than an Address. The wrapped address is never modified; addOffset's result is wrapped in
		// a new Address.
		if (other instanceof PyInteger) {
			return new Address(address.addOffset(((PyInteger) other).asInt()));
		} else if (other instanceof PyLong) {
			return new Address(address.addOffset(((PyLong) other).asLong()));
		} else {
			return null;
		}
	}

	/**
	 * Method used by Jython to implement the "-" operator
	 * @param other the {@link PyObject} to be subtracted from this address
	 * @return a new {@link Address} representing this address offset by "other"
	 */
	public Address __sub__(final PyObject other) {
		if (other instanceof PyInteger) {
			// Subtraction reuses addOffset with a negated offset, so 0x1000 - 0x10 is
			// addOffset(-16), giving 0xFF0.
			return new Address(address.addOffset(-((PyInteger) other).asInt()));
		} else if (other instanceof PyLong) {
			return new Address(address.addOffset(-((PyLong) other).asLong()));
		} else {
			return null;
		}
	}

	/**
	 * Returns the embedded address 
	 * @return the address
	 */
	IAddress getAddress() {
		return address;
	}
}
