/*
 * Defines a free-text configuration option built from Java values or from Python arguments with an
 * optional defaultValue keyword. Text is never parsed or checked: valueOf returns its input and
 * setValue passes it straight to invokeSetter, while the callback helpers register setters with a
 * String parameter.
 */
package com.belbelio.debug.dtsl.configurations.options;

import com.belbelio.debug.dtsl.DTSLException;

import java.util.List;

import org.python.core.PyObject;

/**
 * Configuration option representing a string.
 */
public class StringOption extends AbstractOption implements IStringOption
{
    public StringOption(String name, String displayName, String description, List<IOption> childOptions, boolean isDynamic, String defaultValue) throws DTSLException
    {
        super(name, Type.STRING, displayName, description, childOptions, isDynamic);
        this.defaultValue = defaultValue;
    }

    public StringOption(PyObject[] args, String[] keywords) throws DTSLException
    {
        this(new OptionArgParser(StringOption.class, new String[] {PARAM_DEFAULT}, args, keywords));
    }

    private StringOption(OptionArgParser parser) throws DTSLException
    {
        super(Type.STRING, parser);
        // If defaultValue is not given it stays null, so getDefaultValue can return null.
        this.defaultValue = parser.getString(PARAM_DEFAULT, null);
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String valueOf(String valStr) throws DTSLException
    {
        return valStr;
    }

    public <T> void setCallback(Class<T> klass, String method) throws SecurityException, NoSuchMethodException {
        setCallback(klass, method, String.class);
    }

    public <T> void setCallbacks(Class<T> klass, List<String> methods) throws SecurityException, NoSuchMethodException {
        setCallbacks(klass, methods, String.class);
    }

    public void setValue(String value, Object context) throws DTSLException
    {
        // There is no range or format check here, so any text, including an empty string, is
        // applied as given.
        invokeSetter(context, valueOf(value));
    }

    private final String defaultValue;

    private static final String PARAM_DEFAULT = "defaultValue"; //$NON-NLS-1$
}
