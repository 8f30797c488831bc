package com.belbelio.debug.dtsl.configurations.options;

import com.belbelio.debug.dtsl.DTSLException;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyString;

/**
 * DisplayElement descriptor for a UI display element.
 */
public class DisplayElement extends AbstractOption implements IDisplayElement
{
    public DisplayElement(String name, String displayName, String description, List<IOption> childOptions) throws DTSLException
    {
        // Display elements are always dynamic. They are never mutable, because they implement
        // IDisplayElement.
        super(name, Type.DISPLAY, displayName, description, childOptions, true);
    }
    public DisplayElement(PyObject[] args, String[] keywords) throws DTSLException
    {
        super(Type.DISPLAY, new OptionArgParser(DisplayElement.class, null, inflateArgs(args), keywords));
    }
    
    @Override
    public String getDefaultValue() {
        return null;
    }

    /**
     * Callbacks are not supported. A Python setter passed at construction is stored but never
     * called, because setValue does nothing.
     */
    public <T> void setCallback(Class<T> klass, String method) throws SecurityException, NoSuchMethodException
    {
        throw new UnsupportedOperationException();
    }
    
    public <T> void setCallbacks(Class<T> klass, List<String> methods) throws SecurityException, NoSuchMethodException
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void setValue(String value, Object context)
    {
        // nop
    }
    
    // Atomic integer to generate a unique name if a single value is
    // passed to the DisplayElement.  
    private static AtomicInteger uniqueName = new AtomicInteger(0);
    
    /**
     * A single positional argument is treated as the display name. The name is generated from a
     * counter shared by all instances, giving "__displayElement_0", "__displayElement_1" and so
     * on, and the description is None. Any other number of arguments is passed through unchanged.
     */
    private static PyObject[] inflateArgs(PyObject[] args)
    {
        PyObject[] inflatedArgs = args;
        if (args.length == 1)
        {
            // Only a display name is specified so populate
            // the name and the description parameters.
            inflatedArgs = new PyObject[3];
            inflatedArgs[0] = new PyString("__displayElement_"+ uniqueName.getAndIncrement());
            inflatedArgs[1] = args[0];
            inflatedArgs[2] = Py.None;
        }
        
        return inflatedArgs;
    }
}
