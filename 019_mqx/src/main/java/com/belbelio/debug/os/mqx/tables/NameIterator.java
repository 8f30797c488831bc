package com.belbelio.debug.os.mqx.tables;

import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.extension.expressions.IExpressionResult;

/**
 * Iterates over the NAMES data in KD blocks. Iteration stops at the first entry whose NUMBER is zero or after
 * NUMBER_IN_BLOCK entries.
 *
 */
public class NameIterator {
	private IExpressionResult blockNamePtr; // struct KERNEL_DATA_STRUCT->NAMES
	private IExpressionResult name; // NAMES->NAME_ARRAY[next] i.e. NAME_STRUCT*
	private final long total;
	private long next;
	private long nameStructSize;

	public NameIterator(final IDebugSession debugSession, final IExpressionResult block) throws DebugSessionException {
		blockNamePtr = block.getStructureMembers().get("NAMES");
		total = block.getStructureMembers().get("NUMBER_IN_BLOCK").readAsNumber();
		nameStructSize = debugSession.evaluateExpression("sizeof(NAME_STRUCT)").readAsNumber();
		// The first entry is read here so that hasNext() only has to check whether an entry is
		// waiting.
		name = nextName();
	}

	public boolean hasNext() {
		if (name != null) {
			return true;
		}
		return false;
	}

	public IExpressionResult next() throws DebugSessionException {
		final IExpressionResult n = name;
		// Once the end is reached, next() returns null instead of throwing.
		name = nextName();
		return n;
	}

/* Reads the NAME_STRUCT at index next by reinterpreting NAMES at the matching offset;
 * an entry with NUMBER zero marks the end of the names.
 */
	private IExpressionResult nextName() throws DebugSessionException {
		IExpressionResult result = null;
		if (next < total) {
			// The offset is the index times sizeof(NAME_STRUCT). For example, with a 16-byte
			// struct, entry 3 starts 48 bytes past NAMES.
			result = blockNamePtr.reinterpretAtOffset(next * nameStructSize).getArrayElements().get(0);
			// A zero NUMBER ends iteration early. next is not advanced, so every later call also
			// returns null.
			if (result.getStructureMembers().get("NUMBER").readAsNumber() == 0) {
				result = null;
			} else {
				next++;
			}
		}
		return result;
	}
}
