package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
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
 * Contains a byte array that represents memory contents, and the size of the
 * value in bits as well as functions to convert the byte array to
 * different Python types.
 * 
 */
public abstract class Value
{
    private byte[] value;
    private int size;
    private boolean signed;

    /**
     * Signedness comes from the type's underlying type. It stays false unless that is a base type
     * whose encoding is SIGNED, SIGNED_CHAR or FLOAT.
     */
    Value(byte[] value, int size, ITypeSymbol type) throws DebugException
    {
        
        
        this.value = value;
        this.size = size;

        ITypeSymbol symbol = type.getUnderlyingType();
        if (symbol.isBaseTypeSymbol() && symbol.asBaseTypeSymbol().hasEncoding())
        {
            switch (symbol.asBaseTypeSymbol().getEncoding())
            {
                case SIGNED:
                case SIGNED_CHAR:
                case FLOAT:
                    signed = true;
                    break;
                default:
                    signed = false;
                    break;
            }
        }
    }
    
    Value(byte[] value, int size, boolean signed)
    {
        this.value = value;
        this.size = size;
        this.signed = signed;
    }

    protected int getSize()
    {
        return size;
    }

    /**
     * Convert this {@link Value} to an integer.
     * <p>
     * Values that are not convertible to integer should be converted to long.
     */
    public PyObject __int__()
    {
        if (getSize() <= 32)
        {
            int intVal        = ByteManipulator.intFromBytes(getValue());
            
            // A negative int from an unsigned type would read the top bit as a sign, so it goes to
            // __long__, which reads the bytes as unsigned.
            if(intVal < 0 && !signed)
                return __long__();
            
            return new PyInteger(intVal);
        }

        return __long__();
    }

    /**
     * Conversion to PyLong happens via BigInteger conversion back and forth.
     */
    public PyObject __long__()
    {
        if(signed)
            return new PyLong(ByteManipulator.bigIntegerFromBytes(getValue()));
        else
            return new PyLong(ByteManipulator.bigUnsignedIntegerFromBytes(getValue()));
    }

    public PyObject __hex__()
    {
        return __int__().__hex__();
    }

    /**
     * Get the raw value.
     */
    protected byte[] getValue()
    {
        return value;
    }

    public PyObject __iter__()
    {
        List<PyObject> bytesList = new LinkedList<PyObject>();
        for (byte b : this.getValue())
        {
            // Java bytes widen with sign, so each item is in the range -128..127.
            bytesList.add(new PyInteger(b));
        }

        return new PyList(bytesList).__iter__();
    }

    public PyObject __getitem__(PyObject item)
    {
        if (item instanceof PyInteger)
        {
            // An integer index goes straight into the Java array. Any other item, such as a slice,
            // is handled by PyList.
            return new PyInteger(getValue()[((PyInteger) item).getValue()]);
        }
        else
        {
            List<Byte> byteList = new ArrayList<Byte>();
            
            for (Byte b : getValue())
                byteList.add(b);

            return new PyList(byteList).__getitem__(item);
        }
    }

    public int __len__()
    {
        return getValue().length;
    }

    public PyFloat __float__()
    {
        // A 32-bit value is taken as the bit pattern of a float, otherwise as that of a 64-bit double.
        if (getSize() == 32)
            return new PyFloat(Float.intBitsToFloat(ByteManipulator.intFromBytes(getValue())));
        return new PyFloat(Double.longBitsToDouble(ByteManipulator.longFromBytes(getValue())));
    }

    public PyString __str__()
    {
        // digits only sizes the buffer. The output always has two hex digits per byte, e.g. {0x0A,
        // 0xBC} gives "0x0ABC".
        int digits = (getSize() + 3) / 4;
        byte[] b = getValue();
        StringBuilder res = new StringBuilder(digits + 2);

        res.append("0x");
        for (byte x : b)
        {
            // Masking with 0xFF keeps a negative byte from printing as a sign-extended ffffff
            // prefix.
            String s = Integer.toHexString(x & 0xFF).toUpperCase();
            if (s.length() < 2)
                res.append("0");
            res.append(s);
        }

        return new PyString(res.toString());
    }
}
