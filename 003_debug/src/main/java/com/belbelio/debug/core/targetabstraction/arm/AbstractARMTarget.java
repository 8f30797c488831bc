package com.belbelio.debug.core.targetabstraction.arm;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.target.abstraction.IARMArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.AbstractTarget;
import com.belbelio.debug.core.targetabstraction.GenericInstructionDecoder;

/**
 * Base for ARM targets. Subclasses fix the instruction-state, status-register and decoder
 * behaviour for one architecture.
 */
public abstract class AbstractARMTarget extends AbstractTarget {

    protected final ARMTargetAbstraction targetAbstraction;
    protected final IARMArchitecture arch;

    AbstractARMTarget(
        ARMTargetAbstraction targetAbstraction, IARMArchitecture arch
        ) throws DebugException {
        // The connection is taken from targetAbstraction, and getConnection() reads it from there
        // again on each call.
        super(targetAbstraction.getConnection());
        this.targetAbstraction = targetAbstraction;
        this.arch = arch;
    }

    /**
     * Check if we are undertaking a SVC instruction in THUMB state
     * 
     * @return true if we are
     */
    public abstract boolean isSVCInThumbState(IExecutionContext execContext) throws RegisterException,
                                                                                    DebugException;
    /**
     * Check if we are in THUMB state
     * 
     * @return true if we are in THUMB state
     */
    public abstract boolean isInThumbState(IExecutionContext execContext) throws RegisterException,
                                                                                DebugException;

    /**
     * Set processor state to THUMB
     */
    public abstract void setThumbState(IExecutionContext execContext) throws RegisterException,
                                                                             DebugException;
    /**
     * Set processor state to ARM
     */
    public abstract void setARMState(IExecutionContext execContext) throws RegisterException,
                                                                           DebugException;

    /**
     * Get the current instruction set.
     * 
     * @return instruction set
     */
    public abstract IInstructionSet getInstructionSet(IExecutionContext context) throws DebugException;


    /**
     * Set up correct state of processor when transferring entry point information to registers
     *
     * @param execContext The context in which to set up the state
     * @param isThumb True if we are going to set the instruction pointer to a thumb entry point
     * @throws DebugException
     */
    public abstract void setEntryPointState(IExecutionContext execContext, boolean isThumb)
        throws DebugException;


    /**
     * @return the processor status register (i.e. CPSR or XPSR)
     * @param exeContext The context in which to access this register
     * @throws FeatureNotSupportedException
     * @throws DebugException
     */
    public abstract IRegister getProcessorStatusRegister(IExecutionContext exeContext)
        throws FeatureNotSupportedException,
                DebugException;

    /**
     * @return the saved processor status register (i.e. SPSR or XPSR)
     * @param exeContext The context in which to access this register
     * @throws FeatureNotSupportedException
     * @throws DebugException
     */
    public abstract IRegister getSavedProcessorStatusRegisterSvc(IExecutionContext exeContext)
        throws FeatureNotSupportedException,
                DebugException;

    /**
     * Registers a disassembler and decoder for each instruction set the target can run. Sets left
     * unregistered cannot be disassembled or decoded.
     */
    public abstract void registerDisassemblersAndDecoders(ARMDisassembler armDisassembler, GenericInstructionDecoder genericInstructionDecoder) throws DebugException;


    /**
     * Package-private, so only classes in this package can reach the connection through a target.
     */
    IConnection getConnection() {
        return targetAbstraction.getConnection();
    }

    /**
     * Defaults to no stage-two translation. Subclasses that support it override this.
     */
    public boolean isStageTwoAddressTranslationEnabled(IExecutionContext context) throws DebugException {
        return false;
    }

    /**
     * null means no virtual machine ID is available. Callers must handle null, not a number.
     */
    public Integer getCurrentVirtualMachineID(IExecutionContext context) throws DebugException {
        return null;
    }

}
