package com.belbelio.debug.dtsl.configurations.options;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.python.core.ArgParser;
import org.python.core.Py;
import org.python.core.PyBoolean;
import org.python.core.PyException;
import org.python.core.PyObject;

/**
 * AbstractOption is used to describe top-level and embedded
 * configuration options available in a DTSL configuration.
 */
abstract class AbstractOption implements IOption
{
    /**
     * Set only by a parent via setParentOption, so it is null for a top-level option and getPath
     * then returns just the name.
     */
    private final String name;
    private final Type type;
    private final String displayName;
    private final String description;
    private IOption parentOption;
    private final List<IOption> childOptions;
    private final boolean isDynamic;
    /**
     * The Python-built constructor always adds the result of getSetter, which is null when no
     * setter is given, so this list can hold a null entry; invokeSetter skips nulls.
     */
    private List<ISetter> setters = new ArrayList<>();
    private ISetterContextProvider setterContextProvider = null;
    
    // Possible parameter keys for configurations options. 
    static final String PARAM_NAME = "name";
    static final String PARAM_DISPLAY_NAME = "displayName";
    static final String PARAM_DESCRIPTION = "description";
    static final String PARAM_CHILD_OPTIONS = "childOptions";
    static final String PARAM_IS_DYNAMIC = "isDynamic";
    static final String PARAM_SETTER = "setter";
    static final String PARAM_SETTER_CONTEXT = "setterContext";
        
    /**
     * Options built this way start with no setter and no context provider. The child list is kept
     * as passed, not copied.
     */
    AbstractOption(String name, Type type, String displayName, String description, List<IOption> childOptions, boolean isDynamic) throws DTSLException
    {
        this.name = name;
        this.type = type;
        this.displayName = displayName;
        this.description = description;
        this.childOptions = childOptions;
        this.isDynamic = isDynamic;
        // A null child list means no children; getChildOptions reports it as an empty list.
        if (childOptions != null)
        {
            checkUniqueChildNames();
            
            // Set parent for the child options
            setChildParents();
        }
    }
    
    /**
     * Parameter order is common parameters, then the subclass-specific ones, then setter and
     * setterContext. Positional Python arguments fill them in that order. For BooleanOption the
     * order is name, displayName, description, childOptions, isDynamic, defaultValue, setter,
     * setterContext.
     */
    static class OptionArgParser
    {
        // The core parameters that all options can have
        private static final String[] COMMON_PARAMS = new String[]{PARAM_NAME, PARAM_DISPLAY_NAME,
            PARAM_DESCRIPTION, PARAM_CHILD_OPTIONS, PARAM_IS_DYNAMIC};
        
        private static final String[] COMMON_KEYWORD_ONLY_PARAMS = new String[]{
            PARAM_SETTER, PARAM_SETTER_CONTEXT};
        
        private final ArgParser parser;
        private final List<String> paramNames;
        private String optionName = "<unknown>";
        
        /**
         * specificParams may be null or empty, as for DisplayElement.
         */
        OptionArgParser(Class<? extends AbstractOption> klass, String[] specificParams, PyObject[] args, String[] keywords)
        {
            // Create a list of all parameter names
            int specificParamsLength = (specificParams != null ? specificParams.length : 0); 
            String[] params = Arrays.copyOf(COMMON_PARAMS,
                    COMMON_PARAMS.length + specificParamsLength + COMMON_KEYWORD_ONLY_PARAMS.length);
            
            if (specificParams != null && specificParams.length > 0)
                System.arraycopy(specificParams, 0, params, COMMON_PARAMS.length, specificParams.length);
            
            System.arraycopy(COMMON_KEYWORD_ONLY_PARAMS, 0, params, COMMON_PARAMS.length + specificParamsLength, COMMON_KEYWORD_ONLY_PARAMS.length);
            
            this.parser = new ArgParser(klass.getName(), args, keywords, params);
            // This list has the same order as the ArgParser's parameters, so a name's index here
            // is its argument position.
            this.paramNames = Arrays.asList(params);
        }
        
        /**
         * Used only in error messages. It stays "<unknown>" until the name has been read, so a
         * missing name is reported against "<unknown>".
         */
        void setOptionName(String name)
        {
            this.optionName = name;
        }
        
        /**
         * A name that is not a declared parameter and a missing or unconvertible argument both
         * produce OPTIONS_PARAMETER_MISSING. Only PyException is translated; the DTSLException
         * thrown inside propagates unchanged.
         */
        String getString(String name) throws DTSLException
        {
            try
            {
                int index = paramNames.indexOf(name);
                if (index == -1)
                    throw new DTSLException(com.belbelio.debug.dtsl.impl.Messages.OPTIONS_PARAMETER_MISSING.format(optionName, name));
                return parser.getString(index);
            }
            catch (PyException e)
            {
                throw new DTSLException(com.belbelio.debug.dtsl.impl.Messages.OPTIONS_PARAMETER_MISSING.format(optionName, name));
            }
        }
        
        String getString(String name, String def) throws DTSLException
        {
            try
            {
                int index = paramNames.indexOf(name);
                if (index == -1)
                    throw new DTSLException(com.belbelio.debug.dtsl.impl.Messages.OPTIONS_PARAMETER_MISSING.format(optionName, name));
                return parser.getString(index, def);
            }
            catch (PyException e)
            {
                throw new DTSLException(com.belbelio.debug.dtsl.impl.Messages.OPTIONS_PARAMETER_MISSING.format(optionName, name));
            }
        }
        
        PyObject getPyObject(String name) throws DTSLException
        {
            try
            {
                int index = paramNames.indexOf(name);
                if (index == -1)
                    throw new DTSLException(com.belbelio.debug.dtsl.impl.Messages.OPTIONS_PARAMETER_MISSING.format(optionName, name));
                return parser.getPyObject(index);
            }
            catch (PyException e)
            {
                throw new DTSLException(com.belbelio.debug.dtsl.impl.Messages.OPTIONS_PARAMETER_MISSING.format(optionName, name));
            }
        }
        
        PyObject getPyObject(String name, PyObject def) throws DTSLException
        {
            try
            {
                int index = paramNames.indexOf(name);
                if (index == -1)
                    throw new DTSLException(com.belbelio.debug.dtsl.impl.Messages.OPTIONS_PARAMETER_MISSING.format(optionName, name));
                return parser.getPyObject(index, def);
            }
            catch (PyException e)
            {
                throw new DTSLException(com.belbelio.debug.dtsl.impl.Messages.OPTIONS_PARAMETER_MISSING.format(optionName, name));
            }
        }
    }
    
    /**
     * The name is read first and handed to the parser so that every later error names this option.
     * description, childOptions, isDynamic (default False), setter and setterContext are optional;
     * name and displayName are required.
     */
    AbstractOption(Type type, OptionArgParser parser) throws DTSLException
    {
        this.type = type;
        this.name = parser.getString(PARAM_NAME);
        parser.setOptionName(this.name);
        this.displayName = parser.getString(PARAM_DISPLAY_NAME);
        this.description = parser.getString(PARAM_DESCRIPTION, null);
        this.childOptions = getChildOptions(parser.getPyObject(PARAM_CHILD_OPTIONS, null));
        boolean isDynamicParam = getBoolean(parser.getPyObject(PARAM_IS_DYNAMIC, Py.False));
        this.isDynamic = isDynamicParam; // copy to final field
        
        setters.add(getSetter(parser.getPyObject(PARAM_SETTER, null)));
        
        setterContextProvider = getSetterContextProvider(parser.getPyObject(PARAM_SETTER_CONTEXT, null));
        
        if (childOptions != null)
        {
            checkUniqueChildNames();
        
            // Set the parent of any child options
            setChildParents();
        }
    }
    
    /**
     * Gets a PyObject as a boolean value
     * 
     * @param pyObject to convert to a boolean
     * @return boolean value
     */
    private static boolean getBoolean(PyObject pyObject)
    {
        // Only a Python bool is accepted, so isDynamic=1 fails. The TypeError raised here is a
        // PyException and is not turned into a DTSLException.
        if (!Py.isInstance(pyObject, PyBoolean.TYPE))
            throw Py.TypeError("argument "+ pyObject.toString() +" is not a boolean");
        
        return ((PyBoolean)pyObject).getBooleanValue();
    }
    
    /**
     * Gets a PyObject that is a list of IOption instances.
     * This is optional so will return null if the argument
     * is not provided.
     * 
     * @param pyVal to recover the list of options from
     * @return list of child options or null
     */
    private static List<IOption> getChildOptions(PyObject pyVal)
    {
        List<IOption> childOptions = null;
        
        // None or an absent argument gives null (no children). Any iterable is accepted, and each
        // element is converted to an IOption.
        if (pyVal != null && !pyVal.equals(Py.None))
        {
            childOptions = new ArrayList<IOption>();
            for (PyObject val : pyVal.asIterable())
            {
                IOption opt = (IOption)val.__tojava__(IOption.class);
                childOptions.add(opt);
            }
        }
        
        return childOptions;
    }
    
    private static ISetter getSetter(PyObject pySetter)
    {
        ISetter setter = null;
        
        // None or absent gives no setter; a non-callable raises TypeError.
        if (pySetter != null && !pySetter.equals(Py.None))
        {
            if(!pySetter.isCallable()) {
                throw Py.TypeError("argument "+ pySetter.toString() +" is not callable");
            }
            
            setter = new PyObjectSetter(pySetter);
        }
        
        return setter;
    }
    
    private static ISetterContextProvider getSetterContextProvider(PyObject pySetterContextProvider)
    {
        ISetterContextProvider contextProvider = null;
        
        if (pySetterContextProvider != null && !pySetterContextProvider.equals(Py.None))
        {
            if(!pySetterContextProvider.isCallable()) {
                throw Py.TypeError("argument "+ pySetterContextProvider.toString() +" is not callable");
            }
            
            contextProvider = new PyObjectContextProvider(pySetterContextProvider);
        }
        
        return contextProvider;
    }
    
    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getPath()
    {
        // Builds a dotted path from the root down, for example "trace.enable" for child "enable"
        // of "trace". Sub-options of enum values also get their enum option as parent, so their
        // paths run through it.
        StringBuilder path = new StringBuilder();
        
        if (parentOption != null)
        {
            path.append(parentOption.getPath());
            path.append(".");
        }
        
        path.append(name);
        
        return path.toString();
    }

    @Override
    public Type getType() {
        return type;
    }
    
    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }
    
    public IOption getParentOption() {
        return parentOption;
    }
    
    @Override
    public void setParentOption(IOption parent)
    {
        this.parentOption = parent;
    }
    
    public List<IOption> getChildOptions() {
        // Returns a read-only view of the stored list, not a copy.
        if (childOptions == null)
            return Collections.emptyList();
        else
            return Collections.unmodifiableList(childOptions);
    }
    
    @Override
    public boolean isDynamic() {
        return isDynamic;
    }
    
    @Override
    public boolean isMutable() {
        // Display elements are the only non-mutable options; every other subclass is mutable.
        return !(this instanceof IDisplayElement);
    }
    
    @Override
    public String toString()
    {
        return name+ ": "+ type.toString() +" - "+ displayName;
    }
    
    /**
     * Names are compared with equals and are case-sensitive. The first repeated name aborts
     * construction.
     */
    private void checkUniqueChildNames() throws DTSLException 
    {
        // Check that no two child options share a name
        Set<String> seenNames = new HashSet<String>();
        
        for (IOption o : childOptions)
        {
            if (seenNames.contains(o.getName()))
                throw new DTSLException(Messages.DUPLICATE_OPTION.format(o.getName()));
                
            seenNames.add(o.getName());
        }
    }
    
    /**
     * Runs after the uniqueness check, so a rejected child list leaves the children's parents
     * unchanged.
     */
    private void setChildParents()
    {
        for (IOption o : childOptions)
            o.setParentOption(this);
    }
    
    /**
     * Specify a callback method to be called when the option value is set. 
     * The callback is a public method of the configurable context taking
     * a single argument of the value type.
     * 
     * @param <T> type of the configurable context
     * @param <U> type of the option value
     * @param klass type of the configurable context
     * @param methodName name of the method implementing the callback
     * @param argClass class of the value parameter
     * @throws SecurityException
     * @throws NoSuchMethodException
     */
    protected <T, U> void setCallback(Class<T> klass, String methodName, Class<U> argClass) throws SecurityException, NoSuchMethodException
    {
        // Clear all existing callbacks
        setters.clear();
        
        // The clear has already happened, so a failed method lookup leaves the option with no
        // callbacks at all. This also replaces any Python setter given at construction. getMethod
        // finds only public methods.
        ISetter setter = new MethodSetter(klass.getMethod(methodName, argClass));
        
        if(setter != null) {
            setters.add(setter);
        }
    }
    
    /**
     * Specify a list of callback methods to be called when the option value
     * is set. Each callback is a public method of the configurable context
     * taking a single argument of the value type.
     * 
     * @param <T> type of the configurable context
     * @param <U> type of the option value
     * @param klass type of the configurable context
     * @param methodNames list of names of the methods implementing the callbacks
     * @param argClass class of the value parameter
     * @throws SecurityException
     * @throws NoSuchMethodException
     */
    protected <T, U> void setCallbacks(Class<T> klass, List<String> methodNames, Class<U> argClass) throws SecurityException, NoSuchMethodException
    {
        // Clear any defined callbacks
        setters.clear();
        
        // If a later name fails to resolve, the callbacks added before it remain. An empty list
        // leaves no callbacks.
        for (String methodName : methodNames) {
            ISetter setter = new MethodSetter(klass.getMethod(methodName, argClass));
            if(setter != null) {
                setters.add(setter);
            }
        }
    }
    
    /**
     * Returns only the first callback, or null if there is none. The first entry may itself be
     * null.
     */
    ISetter getCallback() {
        return setters.isEmpty() ? null : setters.get(0);
    }
    
    /**
     * Returns the live list, so changes by the caller affect this option.
     */
    List<ISetter> getCallbacks() {
        return setters;
    }
    
    /**
     * Replaces any existing provider. None clears it; a non-callable raises TypeError.
     */
    public void setCallbackContextProvider(PyObject contextProvider) {
        setterContextProvider = getSetterContextProvider(contextProvider);
    }
    
    /**
     * Does nothing when there are no callbacks or no context. With a provider, every callback runs
     * on each returned context in turn. Any failure, including one from the provider, is wrapped
     * in DTSLException. Calls already made are not undone.
     */
    protected <T> void invokeSetter(Object context, T value) throws DTSLException
    {   
        if (!setters.isEmpty() && context != null)
        {
            try
            {
                if (setterContextProvider != null) {
                    List<Object> contexts = setterContextProvider.getContexts(context);
                    
                    for (Object c : contexts) {
                        for (ISetter setter : setters) {
                            if(setter != null) {
                                setter.invoke(c, value);
                            }
                        }
                    }
                } else {
                    for(ISetter setter : setters) {
                        if(setter != null) {
                            setter.invoke(context, value);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Reports the original context even if a derived context failed.
                throw new DTSLException(com.belbelio.debug.dtsl.impl.Messages.FAILED_TO_SET_CONFIGURATION_OPTION.format(this.getDisplayName(), context.toString()), e);
            }
        }
    }
    
    /**
     * Sets an options callback.
     */
    interface ISetter {
        void invoke(Object context, Object value) throws Exception;
    }
    
    /**
     * Provides a list of configurable contexts on which to call the setter when the value changes.
     */
    interface ISetterContextProvider {
        
        /**
         * Gets a list of configurable contexts.
         * 
         * @param context for which to find child contexts.
         * @return a list of configurable contexts.
         * @throws Exception if the list cannot be calculated.
         */
        List<Object> getContexts(Object context) throws Exception;
    }
    
    private static class MethodSetter implements ISetter {
            
        private final Method method;
        
        public MethodSetter(Method method) {
            this.method = method;
        }
        
        @Override
        public void invoke(Object context, Object value) throws Exception {
            method.invoke(context, value);
        }
        
    }
    
    private static class PyObjectSetter implements ISetter {
        
        private final PyObject callable;
        
        public PyObjectSetter(PyObject callable) {
            this.callable = callable;
        }

        @Override
        public void invoke(Object context, Object value) throws Exception {
            // Calls the Python callable as callable(context, value), with both converted to Python
            // objects.
            PyObject[] pyArgs = new PyObject[2];
            pyArgs[0] = Py.java2py(context);
            pyArgs[1] = Py.java2py(value);
            callable.__call__(pyArgs);
        }
        
        @Override
        public String toString() {
            return callable.toString();
        }
        
    }
    
    private static class PyObjectContextProvider implements ISetterContextProvider {
        
        private final PyObject callable;
        
        public PyObjectContextProvider(PyObject callable) {
            this.callable = callable;
        }

        @Override
        public List<Object> getContexts(Object context) throws Exception {
            List<Object> contexts = new ArrayList<Object>();
            
            // The provider is called with the original context only. A sequence result gives one
            // context per element; any other result is used as a single context.
            PyObject pyContexts = callable.__call__(Py.java2py(context));
            
            if(pyContexts.isSequenceType()) {
                for (PyObject c : pyContexts.asIterable())
                {
                    contexts.add(c.__tojava__(Object.class));
                }
            } else {
                contexts.add(pyContexts.__tojava__(Object.class));
            }
            
            return contexts;
        }
        
    }
}
