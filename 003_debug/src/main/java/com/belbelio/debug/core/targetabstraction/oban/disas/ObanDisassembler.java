/*
 * Sets up disassembly for this target on top of the generic disassembler and registers one A64
 * instruction-set handler. That handler shares the connection, the disassembler and decoder
 * singletons, and this object.
 */
package com.belbelio.debug.core.targetabstraction.oban.disas;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.core.targetabstraction.GenericDisassembler;
import com.belbelio.debug.disasm.arm.Disassembler;
import com.belbelio.debug.icodec.InstructionDecoder;

public class ObanDisassembler extends GenericDisassembler
{

	public ObanDisassembler(IConnection connection, ITargetAbstraction targetAbstraction) throws DebugException
	{
		super(connection, targetAbstraction);

		Disassembler disassembler = Disassembler.getInstance();
		InstructionDecoder decoder = InstructionDecoder.getInstance();

		super.registerInstSet(ARMInstructionSets.A64, new ObanInstDisassembler(connection, disassembler, this, decoder));
	}

	@Override
    protected int maxOpCodesBack()
	{	   
	   // Backward disassembly steps at most one opcode, which matches the single-entry list the
	   // A64 handler returns.
	   return 1;
    }
	
}
