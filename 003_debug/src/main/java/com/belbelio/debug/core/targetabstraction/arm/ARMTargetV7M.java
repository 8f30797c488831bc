/*
 * Models an ARMv7-M target that is always in Thumb state. State queries return true, the state
 * setters change nothing, the instruction set is always THUMB, and VIRTUAL is the only address
 * space it accepts. setEntryPointState writes fixed values to XPSR and CONTROL through the
 * connection's register context. getProcessorStatusRegister caches the XPSR lookup for each list
 * of register set keys, and the saved status register for SVC is that same register.
 * registerDisassemblersAndDecoders adds a Thumb disassembler and decoder to the registries it is
 * given.
 */
package com.belbelio.debug.core.targetabstraction.arm;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.GenericInstructionDecoder;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.core.targetabstraction.arm.decoder.ThumbInstSetDecoder;
import com.belbelio.debug.disasm.arm.Disassembler;
import com.belbelio.debug.icodec.InstructionDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * THUMB always.
 */
public class ARMTargetV7M extends AbstractARMTarget {

    /**
     * Holds only VIRTUAL, which the constructor adds.
     */
    private final List<IAddressSpace> addressSpaces = new ArrayList<IAddressSpace>();
    /**
     * Caches the XPSR lookup for each register set key list, so that contexts with equal key lists
     * (by List.equals) share one lookup.
     */
    private Map<List<RegisterSetKey>, IRegister> xpsrRegisters = new HashMap<List<RegisterSetKey>, IRegister>();

    ARMTargetV7M(
        ARMTargetAbstraction targetAbstraction
        ) throws DebugException {
        // The superclass stores ARM_V7M as arch, which registerDisassemblersAndDecoders later
        // passes to the Thumb disassembler.
        super(targetAbstraction, ARMArchitectures.ARM_V7M);
        addressSpaces.add(ARMAddressSpaces.VIRTUAL);
    }


    @Override
    public boolean isSVCInThumbState(IExecutionContext execContext) throws RegisterException,
                                                                           DebugException {
        // Answers true for any context without reading a register.
        return true;
    }

    @Override
    public boolean isInThumbState(IExecutionContext exeContext) throws RegisterException,
                                                                       DebugException {
        return true;
    }

    /**
     * Leaves every register untouched and raises no error, so callers asking for ARM state stay in
     * Thumb.
     */
    @Override
    public void setARMState(IExecutionContext execContext)
        throws RegisterException, DebugException {
        //ARM state not possible.
    }

    @Override
    public void setThumbState(IExecutionContext execContext)
        throws RegisterException, DebugException {
        // nothing to do, already THUMB.
    }


    @Override
    public IInstructionSet getInstructionSet(IExecutionContext context) throws DebugException {
        return ARMInstructionSets.THUMB;
    }




    /**
     * Writes the same values whichever value isThumb has. XPSR is written before CONTROL, so a
     * missing XPSR throws before CONTROL is changed.
     */
    @Override
    public void setEntryPointState(IExecutionContext execContext, boolean isThumb)
        throws DebugException {
        IRegisterContext registerContext = getConnection().getRegisterContext(execContext);
        IRegister reg = registerContext.findRegister(ARMRegisterNames.XPSR);
        if (reg != null) {
            // Only bit 24 is set, and every other XPSR bit is written as zero.
            reg.setValueAsLong(execContext, 0x01000000);
        } else {
            throw new RegisterException(Messages.CANT_READ_XPSR);
        }

        reg = registerContext.findRegister(ARMRegisterNames.CONTROL);
        if (reg != null) {
            reg.setValueAsLong(execContext, 0);
        } else {
            throw new RegisterException(Messages.CANT_READ_CONTROL);
        }

    }


    /**
     * Returns VIRTUAL for any context, matching the one space that setAddressSpace accepts.
     */
    @Override
    public IAddressSpace getAddressSpace(IExecutionContext context) {
        return ARMAddressSpaces.VIRTUAL;
    }


    @Override
    public void setAddressSpace(IExecutionContext exeContext, IAddressSpace addressSpace) throws DebugException {
        // A null addressSpace fails here with a NullPointerException. Any space not equal to
        // VIRTUAL throws a DebugException that names its prefix.
        if (addressSpace.equals(ARMAddressSpaces.VIRTUAL)) {
            return;
        } else {
            throw new DebugException(Messages.ADDRESS_SPACE_NOT_SUPPORTED.format(addressSpace.getAddressPrefix()));
        }
    }


    @Override
    public IRegister getProcessorStatusRegister(IExecutionContext exeContext)
        throws FeatureNotSupportedException, DebugException {

        IRegisterContext registerContext = getConnection().getRegisterContext(exeContext);
        List<RegisterSetKey> keySet = registerContext.getRegisterSetKeys();
        // A null result from findRegister is also stored. For example, once the key list [A, B]
        // maps to null, later calls with an equal list return null without searching again.
        if (!xpsrRegisters.containsKey(keySet)) {
            xpsrRegisters.put(keySet,registerContext.findRegister(ARMRegisterNames.XPSR));
        }
        return xpsrRegisters.get(keySet);
    }


    @Override
    public IRegister getSavedProcessorStatusRegisterSvc(IExecutionContext exeContext)
        throws FeatureNotSupportedException, DebugException {
        // Returns the very register that getProcessorStatusRegister gives, so both use the same
        // cache entry.
        return getProcessorStatusRegister(exeContext);
    }


    @Override
    public void registerDisassemblersAndDecoders(ARMDisassembler armDisassembler, GenericInstructionDecoder genericInstructionDecoder) throws DebugException {
        Disassembler sharedDisas = Disassembler.getInstance();
        InstructionDecoder sharedDecoder = InstructionDecoder.getInstance();
        IConnection connection = getConnection();
        // Only THUMB is registered, and both registries share the singleton disassembler and
        // decoder instances.
        armDisassembler.registerInstSet(ARMInstructionSets.THUMB, new ThumbInstSetDisassembler(connection, armDisassembler, sharedDisas, sharedDecoder, false, arch));
        genericInstructionDecoder.registerInstSet(ARMInstructionSets.THUMB, new ThumbInstSetDecoder(connection, targetAbstraction, sharedDecoder));

    }


    /**
     * xpsrRegisters is not cleared here, so cached lookups outlive a flush.
     */
    @Override
    public void flushCachedValues() throws DebugException {
        // Nothing to flush.

    }

}
