/*
 * Describes a boolean configuration option, built either from Java arguments or from Python
 * positional and keyword arguments read through OptionArgParser with one extra "defaultValue"
 * parameter. Values arrive as strings, are turned into a boolean by valueOf, and are then passed
 * to any registered callbacks through invokeSetter.
 */
package com.belbelio.debug.dtsl.configurations.options;

import com.belbelio.debug.dtsl.DTSLException;

import java.util.List;

import org.python.core.Py;
import org.python.core.PyBoolean;
import org.python.core.PyObject;

/**
 * BooleanOption descriptor for a boolean configuration
 * option.
 */
public class BooleanOption extends AbstractOption implements IBooleanOption
{
    private final boolean defaultValue;
    
    private final static String PARAM_DEFAULT = "defaultValue";
    
    public BooleanOption(String name, String displayName, String description, List<IOption> childOptions, boolean isDynamic, boolean defaultValue) throws DTSLException
    {
        super(name, Type.BOOLEAN, displayName, description, childOptions, isDynamic);
        
        this.defaultValue = defaultValue;
    }    
    
    public BooleanOption(PyObject[] args, String[] keywords) throws DTSLException
    {
        // The specific parameter goes after the five common ones, so defaultValue is the sixth
        // positional argument, at index 5, ahead of the keyword-only setter and setterContext.
        this(new OptionArgParser(BooleanOption.class, new String[]{PARAM_DEFAULT}, args, keywords));
    }
    
    private BooleanOption(OptionArgParser parser) throws DTSLException
    {
        super(Type.BOOLEAN, parser);
        
        // Get the default value
        PyObject def = parser.getPyObject(PARAM_DEFAULT);
        // A missing default is already reported as a DTSLException by getPyObject; a non-boolean
        // such as a Python int 1 raises a TypeError here.
        if (!Py.isInstance(def, PyBoolean.TYPE)) {
           throw Py.TypeError(def.toString() +" is not a boolean");
        }
        this.defaultValue = ((PyBoolean)def).getBooleanValue();
    }

    @Override
    public String getDefaultValue() {
        return Boolean.toString(defaultValue);
    }

    @Override
    public boolean valueOf(String valStr) {
        // Gives true only for "true" in any letter case; "1", "yes" or null all give false without
        // error.
        return Boolean.valueOf(valStr);
    }

    public <T> void setCallback(Class<T> klass, String method) throws SecurityException, NoSuchMethodException
    {
        // The callback must be a public method that takes primitive boolean, otherwise
        // NoSuchMethodException is thrown.
        setCallback(klass, method, boolean.class);
    }
    
    public <T> void setCallbacks(Class<T> klass, List<String> methods) throws SecurityException, NoSuchMethodException
    {
        setCallbacks(klass, methods, boolean.class);
    }
    
    @Override
    public void setValue(String value, Object context) throws DTSLException
    {
        invokeSetter(context, valueOf(value));
    }
}
