package com.belbelio.debug.dtsl.configurations.options;

import com.belbelio.debug.dtsl.DTSLException;

import java.util.List;

/**
 * A configuration option of a DTSL configuration, possibly with child options. Values are passed
 * as strings and parsed by the option.
 */
public interface IOption
{
    /**
     * The kinds of option.
     */
    enum Type { BOOLEAN, INTEGER, STRING, ENUM, RADIO, DISPLAY }

    String getName();

    /**
     * @return the dotted names from the top-level option down to this one
     */
    String getPath();

    Type getType();

    void setParentOption(IOption parent);

    List<IOption> getChildOptions();

    boolean isDynamic();

    boolean isMutable();

    String getDefaultValue();

    /**
     * Parses the value and passes it to the option's callbacks on the context.
     */
    void setValue(String value, Object context) throws DTSLException;
}
