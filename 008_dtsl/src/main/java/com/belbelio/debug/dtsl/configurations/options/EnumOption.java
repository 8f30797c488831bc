/*
 * Describes an enumeration option whose allowed values are IValue entries, each with a name, a
 * display name and an optional sub-option. Values come either as a Java list or, from Python, as a
 * list of IValue objects or of tuples. Each sub-option gets this option as its parent, so its path
 * nests under this option's path. Setting a value looks up the string among the value names and
 * passes the matching name to the callbacks.
 */
package com.belbelio.debug.dtsl.configurations.options;

import com.belbelio.debug.dtsl.DTSLException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.python.core.Py;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyTuple;

/**
 * EnumOption descriptor for an enum configuration
 * option.
 */
public class EnumOption extends AbstractOption implements IEnumOption
{
    protected static final String PARAM_DEFAULT = "defaultValue";
    protected static final String PARAM_VALUES = "values";
    
    private final String defaultValue;
    private final List<IValue> values;
    
    /**
     * Enumeration value
     */
    public static class Value implements IValue
    {
        private final String name;
        private final String displayName;
        /**
         * Held as an Optional, so a value without a sub-option compares equal to any IValue whose
         * getOption is empty.
         */
        private final Optional<IOption> subOption;
        
        public Value(String name, String displayName)
        {
            this(name, displayName, null);
        }
        
        public Value(String name, String displayName, IOption subOption) 
        {
            this.name = name;
            this.displayName = displayName;
            this.subOption = Optional.ofNullable(subOption);
        }
        
        public String getName() {
            return name;
        }
        
        public String getDisplayName() {
            return displayName;
        }
        
        public Optional<IOption> getOption() {
            return subOption;
        }
        
        public boolean equals(Object obj)
        {
            // Equal only when name, display name and sub-option all match, against any IValue
            // implementation; hashCode uses only the name, which stays consistent because equal
            // values share a name.
            if(obj == null || !(obj instanceof IValue) || !this.name.equals(((IValue)obj).getName()) ||
                    !this.displayName.equals(((IValue)obj).getDisplayName()) ||
                    !this.subOption.equals(((IValue)obj).getOption())) {
                return false;
            }
            
            return true;
        }
        
        public int hashCode()
        {
            return name.hashCode();
        }
    }
    
    public EnumOption(String name, String displayName, String description, 
                      List<IOption> childOptions, boolean isDynamic, 
                      String defaultValue, List<IValue> values) throws DTSLException
    {
        this(name, Type.ENUM, displayName, description, childOptions, isDynamic, defaultValue, values);
    }
    
    /**
     * Lets subclasses give their own Type while reusing the value handling; values must be
     * non-null because setParentOfSubOptions iterates over it.
     */
    protected EnumOption(String name, Type type, String displayName, String description, 
                         List<IOption> childOptions, boolean isDynamic, 
                         String defaultValue, List<IValue> values) throws DTSLException
    {
        super(name, type, displayName, description, childOptions, isDynamic);
        
        this.defaultValue = defaultValue;
        this.values = values;
        
        setParentOfSubOptions();
    }
    
    public EnumOption(PyObject[] args, String[] keywords) throws DTSLException
    {
        // Parameter order is the five common ones, then defaultValue at index 5 and values at
        // index 6, then the keyword-only setter and setterContext.
        this(new OptionArgParser(EnumOption.class, new String[]{PARAM_DEFAULT, PARAM_VALUES}, args, keywords));
    }
    
    private EnumOption(OptionArgParser parser) throws DTSLException
    {
        this(Type.ENUM, parser);
    }
    
    protected EnumOption(Type type, OptionArgParser parser) throws DTSLException
    {
        super(type, parser);
        
        // Both parameters are required; the default string is kept as given and is not matched
        // against the value names here.
        this.defaultValue = parser.getString(PARAM_DEFAULT);
        this.values = getValueListArg(parser.getPyObject(PARAM_VALUES));
        
        // Runs after values are parsed so that sub-option paths nest: for an option "trace" whose
        // value has a sub-option "port", the sub-option's getPath gives "trace.port".
        setParentOfSubOptions();
    }
    
    private void setParentOfSubOptions()
    {
        for(IValue v : values) {
            v.getOption().ifPresent(o -> o.setParentOption(this));
        }
    }

    /**
     * Gets a PyObject that is a list of IValue instances or
     * PyTuples of name, display name, and optional IOption
     * 
     * @param pyVal to recover the list of values from
     * @return list of values
     */
    @SuppressWarnings("unchecked")
    private List<IValue> getValueListArg(PyObject pyVal)
    {
        List<IValue> values = new ArrayList<IValue>();
        
        // Only a Python list is accepted; a tuple of values raises TypeError.
        if (!Py.isInstance(pyVal, PyList.TYPE)) {
            throw Py.TypeError("values argument is not a list");
        }
        
        PyList valList = (PyList)pyVal;
        for (Object val : valList)
        {
            if(val instanceof IValue) {
                values.add((IValue)val);
            } else if (val instanceof PyTuple) {
                PyTuple t = (PyTuple)val;
                // A tuple needs two or three items, with the first two strings: ("fast", "Fast
                // mode") becomes a value with no sub-option, while ("fast",) is rejected.
                if (t.size() < 2 || t.size() > 3 ||
                    !Py.isInstance(t.pyget(0), PyString.TYPE) ||
                    !Py.isInstance(t.pyget(1), PyString.TYPE)) {
                    throw Py.TypeError(t.toString() +" in values argument is not a valid enum value");
                }
                
                if (t.size() == 3) {
                    // The third item must convert to an IOption, which becomes that value's
                    // sub-option.
                    IOption option = (IOption)t.pyget(2).__tojava__(IOption.class);
                    if(option == null) {
                        throw Py.TypeError(t.toString() +
                           " in values argument is not a valid enum option");
                    } 
                    IValue v = new Value(t.pyget(0).asString(), t.pyget(1).asString(), option);
                    values.add(v);
                } else {
                    IValue v = new Value(t.pyget(0).asString(), t.pyget(1).asString());
                    values.add(v);
                }
            } else {
                throw Py.TypeError(val.toString() +" in values argument  is not a valid enum value");
            }
        }
        
        return values;
    }
    
    @Override
    public String getDefaultValue() {
        return defaultValue;
    }
    
    public List<IValue> getValues()
    {
        // A read-only view over the stored list, so callers cannot add or remove values.
        return Collections.unmodifiableList(this.values);
    }
    
    @Override
    public IValue valueOf(String valStr) throws DTSLException
    {
        // Linear, case-sensitive search by name; with duplicate names the first entry wins, and an
        // unknown name throws DTSLException.
        for (IValue v : values) {
            if (v.getName().equals(valStr)) {
                return v;
            }
        }
        
        throw new DTSLException(com.belbelio.debug.dtsl.impl.Messages.INVALID_CONFIGURATION_OPTION_VALUE.format(this.getDisplayName(), valStr));
    }
    
    public <T> void setCallback(Class<T> klass, String method) throws SecurityException, NoSuchMethodException
    {
        // Callbacks take a String because setValue passes the value's name, not the IValue.
        setCallback(klass, method, String.class);
    }
    
    public <T> void setCallbacks(Class<T> klass, List<String> methods) throws SecurityException, NoSuchMethodException
    {
        setCallbacks(klass, methods, String.class);
    }
    
    @Override
    public void setValue(String value, Object context) throws DTSLException
    {
        // valueOf runs first, so an unknown name fails before any callback is called.
        invokeSetter(context, valueOf(value).getName());
    }

    @Override
    public IValue subOption(String valStr) throws DTSLException {
        // Same lookup as valueOf but returns null for an unknown name instead of throwing; callers
        // reach the sub-option through the returned value's getOption.
        for (IValue v : values) {
            if (v.getName().equals(valStr)) {
                return v;
            }
        }
        
        return null;
    }
}
