package com.belbelio.debug.extension.expressions;

import com.belbelio.debug.extension.DebugSessionException;

import java.util.List;

/**
 * An array data structure walker implementation where each element in the array
 * are the data to be read
 */
public class ArrayDataStructureWalker {
	
	private List<IExpressionResult> elements;
	private int currentIndex;

	/**
	 * Elements are fetched once, here; next() walks that list in order.
	 */
	public ArrayDataStructureWalker(IExpressionResult arrayOfPointers) throws DebugSessionException {
		elements = arrayOfPointers.getArrayElements();
		currentIndex = 0;
	}

	public boolean hasNext() {
		if (currentIndex < elements.size()) {
			return true;
		}
		return false;
	}

	public IExpressionResult next() throws DebugSessionException {
		// Callers must check hasNext() first, since nothing here guards the end of the list.
		return elements.get(currentIndex++);
	}
}
