/*
 * Steps through a chain of target structures linked by their NEXT_TABLE member and returns each
 * block in turn. hasNext turns false once a zero link is reached.
 */
package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.expressions.IExpressionResult;

public class NameBlockIterator {
	private IExpressionResult block;

	public NameBlockIterator(IExpressionResult root) {
		this.block = root;
	}

	public boolean hasNext() {
		if (this.block != null) {
			return true;
		}
		return false;
	}

	public IExpressionResult next() throws DebugSessionException {

		IExpressionResult next = block;

		IExpressionResult ptr = block.getStructureMembers().get("NEXT_TABLE"); //$NON-NLS-1$

		// A zero link ends the chain, and any other value is followed as a pointer.
		if (ptr.readAsNumber() == 0) {
			block = null;
		} else {
			block = ptr.dereferencePointer();
		}
		return next;
	}
}
