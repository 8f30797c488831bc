/*
 * Disassembly for an execution context, with instruction-set queries and a disassemble overload
 * that leaves out instruction set, mixed and width.
 */
package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;

public interface IDisassembleService {

    String[] getInstructionSets() throws DebugException;

    String getInstructionSet(Object address) throws DebugException;

    String[] disassemble(Object address, int length, int numInstructions, String instructionSet, String mixed, int width) throws DebugException;

    String[] disassemble(Object address, int length, int numInstructions) throws DebugException;

}
