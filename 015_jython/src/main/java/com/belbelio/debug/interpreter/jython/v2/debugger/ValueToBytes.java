/*
 * Turns a byte array, or a Jython int, long or float, into a byte array. Byte arrays pass through
 * unchanged, and ints go through ByteManipulator. Longs use BigInteger's minimal two's-complement
 * form, so 255 gives two bytes, 00 FF. Floats need a destination width of 32 or 64 to choose
 * single or double precision.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.interpreter.jython.JythonInterpreterException;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.util.ByteManipulator;

import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyLong;

/**
 * Utility class to convert a PyObject into a byte array of known format.
 * 
 *
 */
class ValueToBytes {

	public static byte[] valueToBytes(Object value) throws JythonInterpreterException
	{
		// A width of -1 means a PyFloat argument always raises.
		return valueToBytes(value, -1);
	}

	public static byte[] valueToBytes(Object value, int destinationBits) throws JythonInterpreterException
	{
		byte[] val = null;
		if (value instanceof byte[]) {
			val = (byte[]) value;
		}
		else if (value instanceof PyInteger)	
			val = ByteManipulator.bytesFromInt(((PyInteger) value).getValue());
		else if (value instanceof PyLong)
			val = ((PyLong) value).getValue().toByteArray();
		else if (value instanceof PyFloat){
			if (destinationBits == 32) {
				val = ByteManipulator.bytesFromFloat((float)((PyFloat)value).asDouble());
			} else if (destinationBits == 64) {
				val = ByteManipulator.bytesFromDouble(((PyFloat)value).asDouble());
			} else {
				throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.UNSUPPORTED_FLOAT_LENGTH.format(destinationBits));
			}
		}
		else
		{
			// A null value fails every instanceof test. getClass then throws, and "???" is
			// reported as the given type.
			String given;
			try {
				given = value.getClass().getSimpleName();
			} catch (Throwable e) {
				given = "???"; //$NON-NLS-1$
			}
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.UNSUPPORTED_ARGUMENT_TYPE_TO_BYTE_ARRAY.format(given, "byte[], PyInteger, PyLong, PyFloat")); //$NON-NLS-1$
		}
		return val;
	}



}
