package com.belbelio.debug.core.interfaces.expreval;

import com.belbelio.debug.core.interfaces.engine.DebugException;

/**
 * The IExpressionType interface allows a little more information about an
 * expression's type to be interrogated. Most importantly it allows us to check
 * what kind of expression the expression result represents (e.g. is it a
 * pointer, a structure, a float, etc)
 * 
 */
public interface IExpressionType {

	/**
	 * @return <code>true</code> if this expression's type is simple (i.e. not
	 *         aggregate-like)
	 */
	public boolean isIntegralType();

	/**
	 * @return <code>true</code> if this expression's type is
	 *         structured (i.e. an aggregate)
	 */
	public boolean isStructuredType();

	/**
	 * @return <code>true</code> if this expression's type is an array
	 */
	public boolean isArrayType();

	/**
	 * @return <code>true</code> if this expression's type is a pointer
	 */
	public boolean isPointerType();

	/**
	 * @return <code>true</code> if this expression's type is a string (i.e. an
	 *         array of <code>char_t</code>s
	 */
	public boolean isStringType();

	/**
	 * This action only make sense if this type is a kind of its subtype. So it be called on a array, typedef array,
	 * reference to array, etc.
	 * 
	 * @return The element type of the array.
	 */
	public IExpressionType getArrayElementType() throws DebugException;

	/**
	 * This action only operate if the underlying type is a pointer. If the type is a reference, then it will first be dereferenced to check.
	 * The result type will be a dereferenced type, so if the pointer was a reference to a pointer, the resulting type is also a reference.
	 * 
	 * @return The type of what this pointer pointed at. If the type of pointed thing cannot be determined by the debugger, then void type is returned.
	 */
	public IExpressionType getPointedAtType() throws DebugException;
}
