/*
 * Provides an ARM instruction decoder that adds no behaviour of its own; all decoding comes from
 * the generic decoder, built from the connection and ARM target abstraction.
 */
package com.belbelio.debug.core.targetabstraction.arm;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.targetabstraction.GenericInstructionDecoder;

/**
 * ARM specific instruction decoder
 * 
 */
public class ARMDecoder extends GenericInstructionDecoder
{
	public ARMDecoder(IConnection connection, ARMTargetAbstraction targetAbstraction)
			throws DebugException {
		// Any DebugException thrown while the generic decoder is set up passes straight to the
		// caller.
		super(connection, targetAbstraction);
	}

}
