package com.belbelio.debug.core.interfaces.expreval;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.List;
import java.util.Map;

/**
 * Represents a read-only (l)value resulting from an expression
 * evaluation.
 */
public interface IExpressionResult {

	/**
	 * @return The data type of this expression. Will never be <code>null</code>.
	 * @throws DebugException
	 *             if an error occurs locating type information for this
	 *             expression
	 */
	public IExpressionType getType() throws DebugException;

	/**
	 * @return This expression's value as a number.
	 * @throws DebugException
	 *             if this expression is not an integral type or an error
	 *             occurs reading the expression's value
	 */
	public long readAsLong() throws DebugException;

	/**
	 * @return This expression's value as an address.
	 * @throws DebugException
	 *             if this expression is not an address or an error
	 *             occurs reading the expression's value
	 */
	public IAddress readAsAddress() throws DebugException;

	/**
	 * Treats the value of this expression as an address, dereferences it and
	 * returns an expression of the type pointed to by this expression.
	 * 
	 * @return A new expression
	 * @throws DebugException
	 *             if this expression result is not an address or if the address
	 *             coded in its value is somehow invalid or otherwise
	 *             inaccessible to the debugger.
	 */
	public IExpressionResult dereferencePointer() throws DebugException;

	/**
	 * If this expression results in an actual location and its type is
	 * pointer-to-structure, return the address of a structure member who's name
	 * matches the supplied string. If the pointer-to-structure is NULL then
	 * result is a NULL pointer.
	 * 
	 * @param member
	 *            The member name to dereference and return. Neither
	 *            <code>null</code> nor empty.
	 * @return The address of the member as a pointer
	 * @throws DebugException
	 *             if this expression result is not a pointer to a
	 *             structure or if the member can't be found.
	 */
	public IExpressionResult dereferencePointer(String member)
			throws DebugException;

	/**
	 * @return A null-terminated string starting at the address defined by this
	 *         expression.
	 * @param maxLength
	 *            The maximum length to read in.
	 * @throws DebugException
	 *             if this expression's type is not a null-terminated string, it
	 *             is not an actual location or the string is not
	 *             null-terminated within <code>maxLength</code> characters
	 */
	public String readAsNullTerminatedString(int maxLength) throws DebugException;

	/**
	 * @return The members of this (structured) expression. This will only be
	 *         valid for structure, union or class type expressions.
	 * @throws DebugException
	 *             if this expression result is not a valid location and
	 *             contains any problem accessing the target or computing
	 *             information about the state of this expression
	 */
	public Map<String, IExpressionResult> getStructureMembers()
			throws DebugException;

	/**
	 * @return The elements of this (array) expression. For example in the case
	 *         of a two-dimensional expression <code>float foo[3][5]</code>,
	 *         this call would return three IExpressionResults: <code>foo
	 *         [0]</code>, <code>foo[1]</code> and <code>foo[2]</code>.
	 * @throws DebugException
	 *             if this expression result is not a valid array and an error
	 *             occurs locating information about this expression
	 */
	public List<IExpressionResult> getArrayElements() throws DebugException;

	/**
	 * If this is a pointer/struct/array/reference/etc, then it returns a string
	 * of what it's address is.
	 * 
	 * @return A string of the address this expression resolves to, or
	 *         <code>null</code> if this expression does not resolve to an
	 *         address
	 */
	public String resolveAddressAsString() throws DebugException;

	/**
	 * Returns the address of this expression if available, <code>null</code> if
	 * unavailable.
	 * 
	 * @return The address of the expression, or <code>null</code> if
	 *         the expression is not an address.
	 * @throws DebugException
	 */
	public IAddress getLocationAddress() throws DebugException;

	/**
	 * Reinterprets the expression at the specified <code>address</code> to
	 * return a new expression result representing the same contents but at a
	 * new address and hence of a different location type.
	 * 
	 * @param newAddress
	 * @return The new expression result.
	 */
	public IExpressionResult reinterpretAtAddress(IAddress newAddress)
			throws DebugException;

}
