/*
 * Represents a tab set in the UI as a DisplayElement holding child options; both constructors
 * defer entirely to DisplayElement and add nothing.
 */
package com.belbelio.debug.dtsl.configurations.options;

import com.belbelio.debug.dtsl.DTSLException;

import java.util.List;

import org.python.core.PyObject;

/**
 * A tabset in the UI.
 */
public class TabSet extends DisplayElement
{
    public TabSet(String name, String displayName, String description, List<IOption> childOptions) throws DTSLException {
        super(name, displayName, description, childOptions);
    }

    public TabSet(PyObject[] args, String[] keywords) throws DTSLException {
        super(args, keywords);
    }
}
