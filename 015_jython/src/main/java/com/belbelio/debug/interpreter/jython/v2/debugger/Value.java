/*
 * Wraps raw bytes read from the target with a bit width and a signedness flag, so Jython scripts
 * can use them as an integer, a float, a byte sequence or a hex string. Every conversion reads
 * through getValue() and getSize(), which subclasses can use. __hex__ goes through __int__, and
 * __str__ and __repr__ go through toString, so the textual forms agree. Signedness is fixed at
 * construction, either passed in or taken from a type symbol.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.util.ByteManipulator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyList;
import org.python.core.PyLong;
import org.python.core.PyObject;
import org.python.core.PyString;

/**
 * Wrapper providing __str__() and __repr__() etc. such that a
 * returned value from (say) a register read will get folded to a
 * hexadecimal string of the given number of bytes (dependent on the
 * register being returned).
 * 
 *
 */
public class Value {

	private byte value[];
	/**
	 * Width in bits: __float__ compares it to 32 and 64, and toString counts four bits per hex
	 * digit.
	 */
	private int size;
	private boolean signed;

	Value(byte[] value, int size, ITypeSymbol type)  throws DebugException {
		this.value = value;
		this.size = size;
		
		// Determine whether the value should be interpreted as signed.
		ITypeSymbol sym = type.getUnderlyingType();
		// Only a base type with an encoding decides. Any other type leaves signed at its default
		// of false. FLOAT is grouped with the signed encodings.
		if (sym.isBaseTypeSymbol() && sym.asBaseTypeSymbol().hasEncoding()) {
			
			switch(sym.asBaseTypeSymbol().getEncoding()) {
			case SIGNED:
			case SIGNED_CHAR:
			case FLOAT:
				signed = true;
				break;
			default:
				signed = false;
			}
		}
		
		// else remain unsigned.
	}

	Value(byte[] value, int size, boolean signed) {
		this.value = value;
		this.size = size;
		this.signed = signed;
	}

	protected int getSize() {
		return size;
	}

	public PyObject __int__() {
		if (getSize() <= 32) {
			int intVal = ByteManipulator.intFromBytes(getValue());
			// A negative int from an unsigned value means its top bit was set. __long__ then
			// builds the unsigned magnitude instead of letting the sign show.
			if (intVal < 0 && !signed) {
				return __long__();
			} else {
				return new PyInteger(intVal);
			}
		} else {
			return __long__();
		}
	}

	/**
	 * Widths over 32 bits land here as well, so the result is a BigInteger read as signed or
	 * unsigned according to the flag.
	 */
	public PyObject __long__() {
		if (signed) {
			return new PyLong(ByteManipulator.bigIntegerFromBytes(getValue()));			
		} else {
			return new PyLong(ByteManipulator.bigUnsignedIntegerFromBytes(getValue()));			
		}
	}

	public PyObject __hex__() {
		return __int__().__hex__();
	}

	protected byte[] getValue() {
		return value;
	}

	public PyObject __iter__() {
		List<PyObject> list = new LinkedList<PyObject>();

		// Java widens each byte with its sign, so a stored 0xFF iterates as -1.
		for (byte b : getValue())
			list.add(new PyInteger(b));

		return new PyList(list).__iter__();
	}

	public PyObject __getitem__(PyObject index) {
		// An integer index reads one byte directly, sign-extended the same way. Slices and other
		// indexes go through a PyList of boxed bytes.
		if (index instanceof PyInteger)
			return new PyInteger(getValue()[((PyInteger) index).getValue()]);

		byte[] value = getValue();
		List<Byte> list = new ArrayList<Byte>();
		for (byte b : value)
			list.add(b);

		return new PyList(list).__getitem__(index);
	}

	public int __len__() {
		return getValue().length;
	}

	public PyFloat __float__() throws DebugException {
		// A width of 32 reinterprets the bits as an IEEE float and 64 as a double. Any other width
		// raises an interpreter exception.
		if (size == 32) {
			return new PyFloat(Float.intBitsToFloat(ByteManipulator.intFromBytes(getValue())));	
		} else if (size == 64) {
			return new PyFloat((Double.longBitsToDouble(ByteManipulator.longFromBytes(getValue()))));
		} else {
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.UNSUPPORTED_FLOAT_LENGTH.format(size));
		}
	}

	public PyString __str__() {
		return new PyString(toString());
	}

	@Override
	public String toString() {
		// numDigits only presizes the builder. The output always has two hex digits per stored
		// byte, so {0x01, 0xAB} gives "0x01AB".
		final int numDigits = (getSize() + 3) / 4;
		byte[] value = getValue();

		// NB Size will increase if neccessary.
		StringBuilder res = new StringBuilder(numDigits + 2);
		res.append("0x");

		for (byte b : value)
		{
			// Masking to 0..255 stops a negative byte from printing as eight digits. One-digit
			// results such as "A" get a leading zero.
			String hex = Integer.toHexString(0xff & b).toUpperCase();
			if (hex.length() < 2)
				res.append("0");
			res.append(hex);
		}

		return res.toString();
	}

	public PyString __repr__() {
		return __str__();
	}


}
