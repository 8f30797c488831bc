package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.interpreter.jython.JythonInterpreterException;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.debug.interpreter.jython.Messages;
import com.belbelio.util.ByteManipulator;

import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyLong;

/**
 * Turns Jython numbers, or raw byte arrays passed through as-is, into byte arrays.
 */
class ValueToBytes
{
    /**
     * Converts given jython object into byte array
     * 
     * @param o
     * @return byte array representation of object o
     * @throws JythonInterpreterException
     */
    public static byte[] valueToBytes(Object o) throws JythonInterpreterException
    {
        // -1 means no destination width, so the float width check is skipped.
        return valueToBytes(o, -1);
    }

    /**
     * Method that forces exception to be thrown, even if original source was floating point. This is for
     * cases where writer shouldn't do precision lowering.
     * 
     * @param o
     * @param destinationBits
     * @return byte array representation of object o
     * @throws JythonInterpreterException
     */
    public static byte[] valueToBytes(Object o, int destinationBits) throws JythonInterpreterException
    {
        byte[] val = null;

        if (o instanceof byte[])
            val = (byte[]) o;
        else if (o instanceof PyInteger)
            val = ByteManipulator.bytesFromInt(((PyInteger) o).getValue());
        else if (o instanceof PyLong)
            val = ((PyLong) o).getValue().toByteArray();
        else if (o instanceof PyFloat)
        {
            val = ByteManipulator.bytesFromDouble(((PyFloat) o).asDouble());
            
            // Any destination narrower than 64 bits raises here.
            checkFloatSize(destinationBits);
        }
        else
        {
            // Kept if reading the class name fails, as with a null argument.
            String given = "???";
            try
            {
                given = o.getClass().getSimpleName();
            }
            catch (Throwable e)
            {
            }
            throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.UNSUPPORTED_ARGUMENT_TYPE_TO_BYTE_ARRAY.format(given,
                    "byte[], PyInteger, PyLong, PyFloat"));
        }

        return val;
    }

    private static void checkFloatSize(int destinationBits) throws JythonInterpreterException
    {
        if (destinationBits == -1)
        {
            //no destination specified
            return;
        }
        // A double is rejected rather than narrowed to a smaller destination. Widths of 64 and
        // above pass.
        if (destinationBits < 64)
        {
            //PyFloat is double, it will be downsized as it is written. Double's precision has been lost already.
            throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.TOO_SMALL_FOR_DOUBLE_PRECISION_FLOAT);
        }
    }
}
