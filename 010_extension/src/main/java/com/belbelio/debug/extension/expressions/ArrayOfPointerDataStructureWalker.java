package com.belbelio.debug.extension.expressions;

import com.belbelio.debug.extension.DebugSessionException;

/**
 *  An array data structure walker where each element in the array is a
 *  pointer to the data to be read
 */
public class ArrayOfPointerDataStructureWalker extends ArrayDataStructureWalker {

	private final String elementType;
	
	public ArrayOfPointerDataStructureWalker(IExpressionResult arrayOfPointers, String elementPointerType) throws DebugSessionException {
		super(arrayOfPointers);
		elementType = elementPointerType;
	}

	@Override
	public IExpressionResult next() throws DebugSessionException {
		IExpressionResult value = super.next();
		// A null pointer element yields no data
		if (value.readAsNumber() == 0L) {
			// Callers must accept null even while hasNext() was true.
			return null;
		} else {
			// The result takes elementType, not the pointer's own target type.
			return value.dereferencePointer(elementType);
		}
	}
}
