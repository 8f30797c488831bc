/*
 * Base for memory parameters: the constructor rejects any value outside 0 to max inclusive with a
 * DTSLException, so an object is never built with an out-of-range value.
 */
package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.interfaces.IMemoryParameter;

public abstract class StandardMemoryParameter extends IMemoryParameter {
	
	protected StandardMemoryParameter(String key, Long value, int max) throws DTSLException {
		super(key, value);
		if (value.intValue() > max || value.intValue() < 0) {
			throw(new DTSLException(Messages.AXI_BAD_VALUE_RANGE.format(value, key, 0, max)));
		}
	}
	
	public int getInt() {
		return (int) this.value;
	}
	
	public static int getDefault() {
		// Zero is the lowest value the constructor accepts.
		return 0;
	}
}
