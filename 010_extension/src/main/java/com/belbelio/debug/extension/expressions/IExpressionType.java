package com.belbelio.debug.extension.expressions;

import com.belbelio.debug.extension.DebugSessionException;

/**
 * Describes the type of the expression
 */
public interface IExpressionType {

	/**
	 * Return whether the type is an integer representation
	 *
	 * @return Whether this type is an integral type
	 */
	boolean isIntegralType();

	/**
	 * Return whether the type is a structure
	 *
	 * @return Whether this type is a structured type
	 */
	boolean isStructuredType();

	/**
	 * Return whether the type is an array (include length 1 arrays)
	 *
	 * @return Whether this type is an array type
	 */
	boolean isArrayType();

	/**
	 * Return whether the type is a pointer
	 *
	 * @return Whether this type is a pointer type
	 */
	boolean isPointerType();

	/**
	 * Return whether the type looks like a null terminated string
	 *
	 * @return Whether this type is a string type
	 */
	boolean isStringType();

	/**
	 * If this type is an array then return the element type object
	 *
	 * @return Element type of the array expression type
	 *
	 * @throws DebugSessionException
	 */
	IExpressionType getArrayElementType() throws DebugSessionException;

	/**
	 * If this type is a pointer then return the type pointed at
	 *
	 * @return Target type of the pointer type
	 *
	 * @throws DebugSessionException
	 */
	IExpressionType getPointedAtType() throws DebugSessionException;
}
