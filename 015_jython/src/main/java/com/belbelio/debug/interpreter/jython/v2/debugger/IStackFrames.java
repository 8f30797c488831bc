package com.belbelio.debug.interpreter.jython.v2.debugger;

import java.util.Iterator;

import org.python.core.PyObject;

/**
 * This object handle the service to access the stack frames in order to write them as a
 * tuple if required.
 */
public interface IStackFrames extends Iterable<IStackFrame>
{
	/**
	 * Iterates frames as IStackFrame, so scripts can loop over them.
	 */
	@Override
	public Iterator<IStackFrame> iterator();
	/**
	 * Python indexing hook, so frames[key] works in scripts; the key is any PyObject.
	 */
	public IStackFrame __getitem__(PyObject key);
}
