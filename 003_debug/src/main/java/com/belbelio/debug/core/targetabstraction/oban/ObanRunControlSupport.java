/*
 * Adapts the generic run-control support to A64 code. Every address is treated as A64, and a
 * dynamic call target is read from X16. A fixup routine's jump point is found by decoding its
 * code, and a GOT address is derived from a symbol. Veneer detection goes to a separate detector
 * built from the same connection and target abstraction.
 */
package com.belbelio.debug.core.targetabstraction.oban;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ObanRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.GenericRunControlSupport;
import com.belbelio.debug.icodec.Instruction;
import com.belbelio.debug.icodec.InstructionDecoder;
import com.belbelio.debug.icodec.swig.GenericInstruction;
import com.belbelio.debug.icodec.swig.GenericInstructionMajorOpcode;
import com.belbelio.util.Tuple;

public class ObanRunControlSupport  extends GenericRunControlSupport
{
    /**
     * Register number compared against a decoded instruction's rm field; in A64, register 16 is
     * X16, the same register read for dynamic call targets.
     */
    private final static long IP0_NUM = 16;
    
    public ObanRunControlSupport(final IConnection connection, final ObanTargetAbstraction targetAbstraction) throws DebugException
    {
        super(connection, new ObanVeneerDetector(connection, targetAbstraction));
    }
    
    @Override
    protected IInstructionSet getInstructionSet(IAddress address)
    {
        // The address is not consulted; all code here is decoded as A64.
        return ARMInstructionSets.A64; 
    }
    
    @Override
    protected Tuple<IAddress, IInstructionSet> getDynamicFunctionCallAddress(final IExecutionContext execContext, final IAddressSpace addressSpace) throws DebugException
    {
        // The raw X16 value becomes an address in the caller-supplied space and is paired with A64
        // as its instruction set.
        final long value = getConnection().getRegisterContext(execContext).findRegister(ObanRegisterNames.X16).getValueAsLong(execContext);
        final IAddress address = getConnection().getAddressFactory().createAddress(addressSpace, value);
        final IInstructionSet instrSet = ARMInstructionSets.A64;
        return new Tuple<IAddress, IInstructionSet>(address, instrSet);
    }
    
    @Override
    protected IAddress findDestinationAddress(final IExecutionContext execContext, final IAddress dlFixupAddr) throws DebugException
    {
        final InstructionDecoder decoder = InstructionDecoder.getInstance();
        // Reads 30 consecutive 32-bit words from the fixup address, so the search covers at most
        // 30 A64 instructions, or 120 bytes.
        final long instructionStream[] = getConnection().getCodeMemoryAccess().readMemory32(execContext, dlFixupAddr, 30);

        for (int i = 0; i < instructionStream.length; i++)
        {
            final Instruction decoded = decoder.decode(instructionStream[i], ARMArchitectures.ARM_V8, ARMInstructionSets.A64);
            final GenericInstruction genericInstruction = decoded.getInstruction();
            final GenericInstructionMajorOpcode majorOpcode = genericInstruction.majorOpcode();
            // Only a register-indirect branch whose rm is register 16 counts as the jump; other
            // instructions and branches are skipped.
            if(majorOpcode == GenericInstructionMajorOpcode.gimop_branch_reg)
            {
                final long register = genericInstruction.rm();
                if(register == IP0_NUM)
                {
                    // Each A64 instruction is 4 bytes, so a match at index 5 returns the fixup
                    // address plus 20.
                    return dlFixupAddr.addOffset(i * 4);
                }
            }
        }
        // Reached when none of the 30 words is a branch through register 16.
        return null;
    }
    
    @Override
    protected IAddress getGotAddress(final IExecutionContext execContext, final ISymbol gotSymbol) throws DebugException 
    {
        final ISymbolContext context = getConnection().getSymbolContext(execContext);
        // The result lies 24 bytes past the symbol's address, so a symbol at 0x1000 gives 0x1018.
        return SymbolUtil.getAddress(gotSymbol, context).addOffset(24L);
    }
}
