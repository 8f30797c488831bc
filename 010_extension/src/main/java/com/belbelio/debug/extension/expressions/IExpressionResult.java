package com.belbelio.debug.extension.expressions;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IAddress;

import java.util.List;
import java.util.Map;

/**
 * The result object of an expression evaluation
 */
public interface IExpressionResult {

	/**
	 * Retrieve the expression result type object
	 *
	 * @return Type descriptor of the expression result object
	 *
	 * @throws DebugSessionException
	 */
	IExpressionType getType() throws DebugSessionException;

	/**
	 * Read the expression result as a number.  This will include addresses.
	 *
	 * @return Numerical expression result
	 *
	 * @throws DebugSessionException
	 */
	long readAsNumber() throws DebugSessionException;

	/**
	 * Read the expression result as a null-terminated string.
	 *
	 * @return String expression result
	 *
	 * @throws DebugSessionException
	 */
	String readAsNullTerminatedString() throws DebugSessionException;

	/**
	 * Read the expression result as a numeric address
	 *
	 * @return Address expression result (cast from number)
	 *
	 * @throws DebugSessionException
	 */
	IAddress readAsAddress() throws DebugSessionException;

	/**
	 * Dereference a pointer object and return the expression result as a new pointer of appropriate type.
	 *
	 * @return Dereferenced expression result of pointer
	 *
	 * @throws DebugSessionException
	 */
	IExpressionResult dereferencePointer() throws DebugSessionException;

	/**
	 * Dereference a pointer object and return the expression result as a new expression of appropriate type.
	 *
	 * @param forcedType Target type of expression
	 *
	 * @return Dereferenced expression result of pointer
	 *
	 * @throws DebugSessionException
	 */
	IExpressionResult dereferencePointer(String forcedType) throws DebugSessionException;

	/**
	 * If the expression result is a structure, returns a map of member names and their expressions from this structure.
	 *
	 * @return Members of the structure expression result
	 *
	 * @throws DebugSessionException
	 */
	Map<String, IExpressionResult> getStructureMembers() throws DebugSessionException;

	/**
	 * If the expression result is an array, returns a list of expressions pointing to elements from this array.
	 *
	 * @return Elements of the array expression result
	 *
	 * @throws DebugSessionException
	 */
	List<IExpressionResult> getArrayElements() throws DebugSessionException;

	/**
	 * Get a string containing the data model path to the symbol this expression refers to.
	 * If this return value is null, then the debugger has not been able to resolve the symbol
	 * referred to by the expression.
	 * For example, a ‘get location' on an expression ‘&dataModelIdentifier' would yield the
	 * expression evaluation above whereas a ‘get location' on ‘&dataModelIdentifier + sizeof(pointer)'
	 * will result in ‘null'.
	 *
	 * @return Path of this expression
	 *
	 * @throws DebugSessionException
	 */
	String resolveAddressAsString() throws DebugSessionException;

	/**
	 * Get the address that an expression refers to, if any.
	 *
	 * If the expression has a resolvable address, then returns that address and returns null if not.
	 *
	 * @return Address of this expression
	 *
	 * @throws DebugSessionException
	 */
	IAddress getLocationAddress() throws DebugSessionException;

	/**
	 * Reinterpret the expression result at the specified offset as an expression of the same type.  An offset
	 * of 0 is valid and returns a copy of the expression result.
	 *
	 * @return Expression result located at the specified offset
	 *
	 * @throws DebugSessionException
	 */
	IExpressionResult reinterpretAtOffset(long offset) throws DebugSessionException;
}
