package com.belbelio.debug.core.targetabstraction.arm;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.targetabstraction.GenericDisassembler;

/**
 * ARM specific disassembler class.
 * 
 */
public class ARMDisassembler extends GenericDisassembler
{

	public ARMDisassembler(IConnection connection, ARMTargetAbstraction targetAbstraction) 
						throws DebugException
	{
		super(connection, targetAbstraction);
	}

	/**
	 * Fixed bound on the backward opcode search, the same for every ARM target.
	 */
	@Override
	public int maxOpCodesBack()
	{
		// Maximum number of opcodes to search backwards through
		return 100;
	}

}
