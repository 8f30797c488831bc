/*
 * Decodes a single opcode into an Instruction for a given instruction set. It first maps the
 * target architecture to a decoder architecture, choosing the AArch64 mapping for A64 and the
 * AArch32 mapping for every other set. It then calls the matching decode method on the wrapped
 * decoder and rethrows decoder failures as DebugException.
 */
package com.belbelio.debug.trace.commands;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IARMArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.targetabstraction.arm.decoder.BaseICodecClient;
import com.belbelio.debug.icodec.Instruction;
import com.belbelio.debug.icodec.InstructionDecoder;
import com.belbelio.debug.disasslib.swig.Architecture;
import com.belbelio.debug.trace.decode.InstructionSet;
import com.belbelio.text.FormattedException;

public class TraceDecoderWrapper
{
    private final InstructionDecoder mDecoder;

    public TraceDecoderWrapper(InstructionDecoder decoder)
    {
        mDecoder = decoder;
    }

    public Instruction decode(long opcode, IArchitecture architecture, final InstructionSet instSet) throws DebugException
    {
        // An architecture that is not an IARMArchitecture, including null since instanceof is
        // false for null, is decoded as ARM_V7AV.
        IARMArchitecture armArch = (architecture instanceof IARMArchitecture) ? (IARMArchitecture) architecture : ARMArchitectures.ARM_V7AV;
        Architecture arch;
        // The instruction set must be non-null, because equals is called on it here.
        if(instSet.equals(InstructionSet.A64))
        {
            arch = BaseICodecClient.getIcodecArchitectureAArch64(armArch);
        }
        else
        {
            arch = BaseICodecClient.getIcodecArchitectureAArch32(armArch, false);
        }
        try
        {
            switch (instSet)
            {
                case ARM:
                    return mDecoder.decodeA32(opcode, arch);
                case THUMB:
                    return mDecoder.decodeThumb(opcode, arch);
                case THUMBEE:
                    return mDecoder.decodeT2EE(opcode, arch);
                case A64:
                    return mDecoder.decodeA64(opcode, arch);
            }
            // An instruction set that matches none of the four cases is decoded as A32.
            return mDecoder.decodeA32(opcode, arch);
        }
        catch (FormattedException ex)
        {
            // The decoder's FormattedException is rethrown as a DebugException that carries the
            // formatted message and keeps the original as its cause.
            throw new DebugException(ex.getFormattedMessage(), ex);
        }
    }
}
