/*
 * Iterable sequence of stack frames that can also be indexed by a PyObject through __getitem__.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import java.util.Iterator;

import org.python.core.PyObject;

public interface IStackFrames extends Iterable<IStackFrame> {

    Iterator<IStackFrame> iterator();

    IStackFrame __getitem__(PyObject index);

}
