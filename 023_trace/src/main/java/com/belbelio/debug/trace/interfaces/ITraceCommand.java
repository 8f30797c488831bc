/*
 * Describes a trace command by its external callback, its fully specified command words and its
 * help text.
 */
package com.belbelio.debug.trace.interfaces;

import com.belbelio.debug.interpreter.ds.commands.external.IExternalDSCommandCallback;

import java.util.List;

public interface ITraceCommand
{
    IExternalDSCommandCallback getCallback();

    List<String> getFullySpecifiedCommand();

    String getHelpText();
}
