/*
 * Describes an integer configuration option whose default and inclusive bounds are longs, with a
 * decimal or hex display format. It is built either from Java values or, through the private
 * parser constructor, from Python arguments. valueOf turns text into a long, and setValue parses
 * it, checks the bounds, then hands the value to invokeSetter. The callback helpers use long.class
 * as the parameter type.
 */
package com.belbelio.debug.dtsl.configurations.options;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;

import java.math.BigInteger;
import java.util.List;

import org.python.core.Py;
import org.python.core.PyInteger;
import org.python.core.PyLong;
import org.python.core.PyObject;

/**
 * Configuration option representing an integer.
 */
public class IntegerOption extends AbstractOption implements IIntegerOption
{
    public IntegerOption(String name, String displayName, String description, List<IOption> childOptions, boolean isDynamic, long defaultValue, long minimumValue, long maximumValue, DisplayFormat displayFormat) throws DTSLException
    {
        super(name, Type.INTEGER, displayName, description, childOptions, isDynamic);
        this.defaultValue = defaultValue;
        this.minimumValue = minimumValue;
        this.maximumValue = maximumValue;
        this.displayFormat = displayFormat;
    }

    public IntegerOption(PyObject[] args, String[] keywords) throws DTSLException
    {
        this(new OptionArgParser(IntegerOption.class, new String[] {PARAM_DEFAULT, PARAM_MINIMUM, PARAM_MAXIMUM, PARAM_DISPLAY}, args, keywords));
    }

    private IntegerOption(OptionArgParser parser) throws DTSLException
    {
        super(Type.INTEGER, parser);
        this.defaultValue = getInteger(parser.getPyObject(PARAM_DEFAULT));
        // An absent minimum or maximum falls back to Long.MIN_VALUE or Long.MAX_VALUE, so the
        // range check in setValue never rejects a value on that side.
        this.minimumValue = getInteger(parser.getPyObject(PARAM_MINIMUM, null), Long.MIN_VALUE);
        this.maximumValue = getInteger(parser.getPyObject(PARAM_MAXIMUM, null), Long.MAX_VALUE);
        PyObject fmt = parser.getPyObject(PARAM_DISPLAY, null);
        // With no display keyword the format is decimal; otherwise the Python object is converted
        // to the Java DisplayFormat.
        this.displayFormat = fmt == null ? DisplayFormat.DEC : (DisplayFormat) fmt.__tojava__(DisplayFormat.class);
    }

    /**
     * Accepts only Python int or long objects and converts them with asLong; anything else raises
     * a Python TypeError naming the value.
     */
    private static long getInteger(PyObject pyVal) {
        if (Py.isInstance(pyVal, PyInteger.TYPE)) {
            return pyVal.asLong();
        }
        else if (Py.isInstance(pyVal, PyLong.TYPE)) {
            return pyVal.asLong();
        }
        else {
            throw Py.TypeError(pyVal.toString() + " is not an integer");
        }
    }

    private static long getInteger(PyObject pyVal, long def) {
        if (pyVal == null) {
            return def;
        }
        if (Py.isInstance(pyVal, PyInteger.TYPE)) {
            return pyVal.asLong();
        }
        else if (Py.isInstance(pyVal, PyLong.TYPE)) {
            return pyVal.asLong();
        }
        else {
            throw Py.TypeError(pyVal.toString() + " is not an integer");
        }
    }

    @Override
    public String getDefaultValue() {
        // Hex defaults get a 0x prefix and upper-case digits, so 255 becomes "0xFF"; every other
        // format gives plain decimal.
        if (DisplayFormat.HEX.equals(displayFormat)) {
            return "0x" + Long.toString(defaultValue, 16).toUpperCase();
        }
        return Long.toString(defaultValue);
    }

    @Override
    public long getMinimumValue() {
        return minimumValue;
    }

    @Override
    public long getMaximumValue() {
        return maximumValue;
    }

    @Override
    public DisplayFormat getDisplayFormat() {
        return displayFormat;
    }

    @Override
    public long valueOf(String valStr) throws DTSLException
    {
        try {
            // Long.decode takes an optional sign and a 0x, 0X or # hex prefix, or a leading 0 for
            // octal, so "0x10" gives 16 and "010" gives 8.
            return Long.decode(valStr);
        } catch (NumberFormatException e) {
            // Test if possible to parse arbitrarily-sized integer
            try {
                BigInteger bi;
                // The fallback accepts values above the signed range: "0xFFFFFFFFFFFFFFFF" fits in
                // 64 bits and is returned as -1.
                if (valStr.length() > 2 && valStr.substring(0, 2).toLowerCase().equals("0x")) {
                    bi = new BigInteger(valStr.substring(2), 16);
                }
                else {
                    bi = new BigInteger(valStr);
                }
                // bitLength excludes the sign bit, so anything needing 65 or more bits, such as
                // 2^64, falls through to the exception.
                if (bi.bitLength() <= 64) {
                    return bi.longValue();
                }
            } catch (NumberFormatException e1) {
            }

            // Reached when the text is not a number in either parser or is too wide; the first
            // NumberFormatException is kept as the cause.
            throw new DTSLException(Messages.INVALID_CONFIGURATION_OPTION_VALUE.format(getDisplayName(), valStr), e);
        }
    }

    public <T> void setCallback(Class<T> klass, String method) throws SecurityException, NoSuchMethodException {
        setCallback(klass, method, long.class);
    }

    public <T> void setCallbacks(Class<T> klass, List<String> methods) throws SecurityException, NoSuchMethodException {
        setCallbacks(klass, methods, long.class);
    }

    public void setValue(String value, Object context) throws DTSLException
    {
        long parsed = valueOf(value);
        // Bounds are inclusive: with minimum 0 and maximum 10, "10" is accepted and "11" throws.
        if (parsed < minimumValue || parsed > maximumValue) {
            throw new DTSLException(Messages.INVALID_CONFIGURATION_OPTION_VALUE.format(getDisplayName(), value));
        }
        invokeSetter(context, (Object)parsed);
    }

    private final long defaultValue;
    private final long minimumValue;
    private final long maximumValue;
    private final DisplayFormat displayFormat;

    private static final String PARAM_DEFAULT = "defaultValue"; //$NON-NLS-1$
    private static final String PARAM_MINIMUM = "minimum"; //$NON-NLS-1$
    private static final String PARAM_MAXIMUM = "maximum"; //$NON-NLS-1$
    private static final String PARAM_DISPLAY = "display"; //$NON-NLS-1$
}
