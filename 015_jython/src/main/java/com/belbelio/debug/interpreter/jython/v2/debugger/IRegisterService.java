package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyLong;

/**
 * This interface handle the read/write operation of the values of the
 * registers which can contain bit field.
 */
public interface IRegisterService
{
	
	/**
	 * Get the registers for the currently accessed core.
	 * @return A string array with all the register names, in order. 
	 * @throws DebugException
	 */
	public String[] getRegisterNames() throws DebugException;
	
	
	/**
	 * @param registerName Register name to get the bit fields. The register name
	 * should be present in getRegisterNames(). 
	 * @return A string array containing all the bit fields in a given register in the
	 * order of apparition.
	 * @throws DebugException
	 */
	public String[] getRegisterFieldNames(String registerName) throws DebugException;
	
	
	/**
	 * Get the number of bytes of a register. This method can return 0 if the 
	 * register cannot be accessed.
	 * @param registerName The register's name to know the size. 
	 */
	public int getSize(String registerName) throws DebugException;
	
	
	/**
	 * Get the value of a register with or without the bit field. 
	 * @param registerName The name of the register with possibly eventually the
	 *  name of the bit field if any. A bit field is written <register/fieldName>.
	 * @return The register name with its value and eventually the fields value if the
	 * name specifies a field name.
	 * @throws DebugException
	 */
	public RegisterOrFieldValue getValue(String registerName) throws DebugException;
	
	
	/**
	 * Write a value in a register in order to set a value. @setValue(register, register/field, Value)
	 * would let possible to write only the field.
	 */
	public void setValue(String registerName, PyLong value) throws DebugException;
	/**
	 * Overloads differ only by value type, so the Jython argument type picks which one is used.
	 */
	public void setValue(String registerName, PyFloat value) throws DebugException;
	/**
	 * Accepts the type getValue returns, so a value that was read can be written back.
	 */
	public void setValue(String registerName, RegisterOrFieldValue value) throws DebugException;
	/**
	 * Raw bytes for the register.
	 */
	public void setValue(String registerName, byte[] value) throws DebugException;
	/**
	 * PyInteger and PyLong are separate Jython types, so each needs its own overload.
	 */
	public void setValue(String registerName, PyInteger value) throws DebugException; 
	
}
