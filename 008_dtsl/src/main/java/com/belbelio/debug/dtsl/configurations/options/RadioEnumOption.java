/*
 * Defines an enumeration option shown as radio buttons: each constructor hands its arguments to
 * EnumOption with Type.RADIO, and the Python form lets the parser read the defaultValue and values
 * keywords. It adds no state or behaviour of its own.
 */
package com.belbelio.debug.dtsl.configurations.options;

import com.belbelio.debug.dtsl.DTSLException;

import java.util.List;

import org.python.core.PyObject;

/**
 * Configuration option representing an enumeration of values,
 * displayed using radio buttons in the UI.
 */
public class RadioEnumOption extends EnumOption implements IEnumOption
{
    public RadioEnumOption(PyObject[] args, String[] keywords) throws DTSLException
    {
        this(new OptionArgParser(RadioEnumOption.class,
             new String[] { "defaultValue", "values" }, args, keywords));
    }

    public RadioEnumOption(String name, String displayName, String description, List<IOption> childOptions, boolean isDynamic, String defaultValue, List<IValue> values) throws DTSLException {
        super(name, Type.RADIO, displayName, description, childOptions, isDynamic, defaultValue, values);
    }

    public RadioEnumOption(OptionArgParser parser) throws DTSLException {
        super(Type.RADIO, parser);
    }
}
