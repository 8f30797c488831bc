/*
 * Declares disassembly queries: the available instruction sets, the set in use at an address, and
 * instructions rendered as string arrays through a full overload and a short one.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;

public interface IDisassembleService
{
	String[] getInstructionSets() throws DebugException;

	String getInstructionSet(Object address) throws DebugException;

	String[] disassemble(Object address, int lines, int codes, String instructionSet, String platformSpecific,
			int emitSourceCode) throws DebugException;

	String[] disassemble(Object address, int numberOfLines, int numberOfCodes) throws DebugException;
}
