package com.belbelio.debug.core.interfaces.target.abstraction;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.instructions.IDisassemblyDataProvider;
import com.belbelio.debug.core.interfaces.memory.ICodeMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.symbols.ISymbolResolver;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Disassemble a buffer of data in a specific instruction set.
 */
public interface IInstructionSetDisassembler {

    /**
     * Returns the instruction set which this disassembler supports.
     * @return the instruction set.
     */
    IInstructionSet getInstructionSet();

    /**
     * The disassemble method can be used to ensure alignment in a
     * disassemble backwards call.
     *
     * @param context execution context
     * @param address Address to disassemble.
     * @param dataBuffer Unaligned code buffer to disassemble.
     * @param stringBuilder {@link StringBuilder} to fill out.
     * @return Aligned code buffer.
     * @throws DebugException to signal a target issue.
     */
    byte[] disassembleBackwardsFromBuffer(IExecutionContext context,
            IAddress address,
            byte[] dataBuffer,
            StringBuilder stringBuilder
            ) throws DebugException;

    /**
     * Disassemble an instruction at an address.
     *
     * @param context The execution context to use in the disassembly
     * @param address Address of instruction to disassemble.
     * @param accessProvider Provider for memory access
     * @param stringBuilder {@link StringBuilder} to hold the disassembly.
     * @return Buffer containing the code at the address
     * @throws DebugException to signal a target issue.
     */
    byte[] disassemble(IExecutionContext context, IAddress address, IDisassemblyDataProvider accessProvider,
            StringBuilder stringBuilder) throws DebugException;

    /**
     * Disassemble instructions backwards from an address.
     *
     * @param context The execution context to use in the disassembly
     * @param codeAccess Provider for instruction memory access
     * @param memoryAccess Provider for memory access
     * @param address The address for which a disassembly is required.
     * @param symbolResolver {@link ISymbolResolver} to resolve symbols.
     * @param byteOrder The byte order of the target memory.
     * @param offset The number of lines to read from before address.
     * @param followReferences flag saying whether branch instruction
     *                         targets should be dereferenced.
     * @return List of {@link InstDisasInfo} objects.
     * @throws DebugException to signal a target issue.
     */
    List<InstDisasInfo> disassembleBackwards(IExecutionContext context, ICodeMemoryAccess codeAccess,
            IMemoryAccess memoryAccess, IAddress address, ISymbolResolver symbolResolver,
            @Nonnull ByteOrder byteOrder, int offset,
            boolean followReferences) throws DebugException;

    /**
     * Returns the set of registers used by an instruction.
     *
     * @param buffer instruction buffer.
     * @param architecture {@link IArchitecture}.
     * @param exeContext {@link IExecutionContext}.
     * @return Set of {@link IRegister}s.
     * @throws DebugException to signal a target issue.
     */
    Set<IRegister> getRegistersUsed(byte[] buffer, IArchitecture architecture, IExecutionContext exeContext)
            throws DebugException;

    /**
     * Final inner class holding disassembly information
     */
    public static final class InstDisasInfo {
        /**
         * Holds one disassembled instruction from disassembleBackwards. The fields are public and
         * final, so a result cannot be re-pointed after construction.
         */
        public final IAddress address;
        /**
         * This is the caller's array, stored without a copy. Anyone holding a reference can still
         * change these bytes, so treat it as read-only once passed in.
         */
        public final byte[] buffer;
        /**
         * Note: This not mutually exclusive with address, may include some address information on targets or
         * architectures that support this.
         */
        public final String disassembly;

        /**
         * Silences FindBugs for this constructor, which keeps the caller's array by reference
         * rather than copying it.
         */
        @edu.umd.cs.findbugs.annotations.SuppressWarnings
        public InstDisasInfo(IAddress address, byte[] buffer, String disassembly) {
            // No argument is checked for null. Whatever the disassembler supplies is stored as is,
            // so consumers must cope with nulls if a producer passes them.
            this.address = address;
            this.buffer = buffer;
            this.disassembly = disassembly;
        }
    }

}
