package com.belbelio.debug.core.interfaces.target.abstraction;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IDisconnectable;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.execution.IExecutionState;
import com.belbelio.debug.core.interfaces.execution.IFunctionCall;
import com.belbelio.debug.core.interfaces.execution.IFunctionReturnValue;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDecoder;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDisassembler;
import com.belbelio.debug.core.interfaces.memory.IFlashProgrammingInfo;
import com.belbelio.debug.core.interfaces.memory.mmu.IMMUControl;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterProvider;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameDecoder;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOperatingSystemAbstraction;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

import javax.annotation.Nullable;

/**
 * The ITargetAbstraction interface and other classes and enums in the interfaces.target.abstraction package define a
 * set of abstract interfaces for supporting target specific functions. The abstractions identify generic operations and
 * capabilities of target systems. Each target type has a corresponding class that implements the abstract interfaces,
 * defining target specific operations.
 */
@DefaultAnnotation(NonNull.class)
public interface ITargetAbstraction extends IDisconnectable {

    /**
     * Method to allow a connection to be made to a target
     *
     * @param connectionProperties The connection properties used to make the connection.
     * @throws DebugException If a problem occurs during connection.
     */
    void connect(ConnectionProperties connectionProperties) throws DebugException;

    /**
     * Auto detect the byte order of the target
     *
     * @param threadContext The context to use for the detection
     * @throws DebugException If a debug exception occurs
     */
    void autoDetectByteOrder(@NonNull IExecutionContext threadContext) throws DebugException;

    /** @return the {@link IRegisterProvider} for the target */
    IRegisterProvider getRegisterProvider();

    /** @return the {@link IBreakpointSupport} interface that is supported by the target */
    IBreakpointSupport getBreakpointSupport() throws FeatureNotSupportedException;

    /** @return the {@link IExecutionState} interface that is supported by the target */
    IExecutionState getExecutionState() throws FeatureNotSupportedException;

    /** @return the {@link IInstructionDisassembler} interface that is supported by the target */
    IInstructionDisassembler getDisassembler() throws FeatureNotSupportedException, DebugException;

    /** @return the {@link IInstructionDecoder} interface that is supported by the target */
    IInstructionDecoder getInstructionDecoder() throws FeatureNotSupportedException;

    /** @return the {@link IFunctionCall} interface that is supported by the target */
    IFunctionCall getFunctionCall() throws FeatureNotSupportedException;

    /** @return the {@link IFunctionReturnValue} interface that is supported by the target */
    IFunctionReturnValue getFunctionReturnValue() throws FeatureNotSupportedException;

    /** @return the value of the function parameter at index in threadContext */
    long getFunctionParameter(IExecutionContext threadContext, int index)
            throws DebugException, FeatureNotSupportedException;

    /** @return the {@link IRunControlSupport} interface that is supported by the target */
    IRunControlSupport getRunControlSupport() throws FeatureNotSupportedException;

    /**
     * Get byte order for this target's memory spaces
     *
     * @param exeContext the {@link IExecutionContext} execution context.
     * @param location address to fetch byte order information from.
     * @return the byte order of this target memory.
     * @throws FeatureNotSupportedException If the target memory byte order setting is not supported
     * @throws DebugException on error.
     */
    ByteOrder getMemoryByteOrder(IExecutionContext exeContext, @Nullable IAddress location)
            throws FeatureNotSupportedException, DebugException;

    /** @return the {@link IFlashProgrammingInfo} interface that is supported by the target */
    IFlashProgrammingInfo getFlashProgrammingInfo() throws FeatureNotSupportedException;

    /**
     * @return the {@link IStackFrameDecoder} interface that is supported by the target
     * @throws FeatureNotSupportedException If the feature is not supported
     */
    IStackFrameDecoder getStackFrameDecoder() throws FeatureNotSupportedException;

    /**
     * Create an instruction breakpoint at a location.
     *
     * @param exeContext the {@link IExecutionContext} execution context to add a breakpoint for.
     * @param location address to put the breakpoint at.
     * @param instructionSet (or null) to smart breakpoint at the address if possible.
     * @param hardware if true create the breakpoint that will use hardware registers.
     * @return the {@link IBreakpoint} created.
     * @throws DebugException on error.
     * @throws BreakpointException in cases of error with the breakpoint.
     */
    IBreakpoint createInstructionBreakpoint(@NonNull IExecutionContext exeContext, IAddress location,
            @Nullable IInstructionSet instructionSet, boolean hardware) throws DebugException, BreakpointException;

    /** @return the address representing the top of stack */
    IAddress getTopOfStackAddress(@NonNull IExecutionContext exeContext) throws DebugException;

    /** @return the address representing the top of the kernel stack */
    IAddress getKernelTopOfStackAddress(@NonNull IExecutionContext exeContext) throws DebugException;

    /** @return true if callerStackFrame has returned (popped off of) calleeStackFrame's stack */
    boolean returnedToStackFrame(IStackFrame callerStackFrame, IStackFrame calleeStackFrame) throws DebugException;

    /** @return the current instruction set of exeContext */
    IInstructionSet getCurrentInstructionSet(@NonNull IExecutionContext exeContext) throws DebugException;

    /** @return determine the instruction set for execution at location */
    IInstructionSet determineInstructionSet(@NonNull IExecutionContext exeContext, IAddress location,
            boolean promptIfRequired) throws DebugException;

    /**
     * Get the {@link IMMUControl} interface that can be used to interact with the target MMU.
     *
     * @return the {@link IMMUControl} interface that can be used to interact with the target MMU.
     * @throws FeatureNotSupportedException if there is no MMU support.
     */
    IMMUControl getMMUControl() throws FeatureNotSupportedException;

    /**
     * Get access to the bare metal OS abstraction.
     *
     * @return the {@link IOperatingSystemAbstraction} responsible for bare metal.
     */
    IOperatingSystemAbstraction getBareMetalOSAbstraction() throws DebugException;

    /**
     * Get the architecture of our target core.
     *
     * @param context An execution context affected by this request
     * @return the {@link IArchitecture} representing our architecture.
     */
    IArchitecture getArchitecture(IExecutionContext context);

    /** @return the size, in bits, of an address. */
    int getPointerSizeInBits(IExecutionContext context);

    /**
     * get the target's virtualization state.
     *
     * @return the target's virtualization state ({@link IVirtualizationState}).
     */
    IVirtualizationState getVirtualizationState();

    /**
     * Write into the supplied register, without triggering any change events
     * Use with caution.
     * @param register The register to write.
     * @param context The context on which to perform the write.
     * @param value The value to write.
     */
    void registerWriteWithNoEvent(IRegister register, IExecutionContext context, long value) throws DebugException;

    /**
     * Get the standard register name representation of the passed in register name.
     * @param name standard register name.
     * @return the {@link IRegisterName} representing our register.
     */
    IRegisterName getRegisterName(String name);

    /**
     * Return whether or not there is a software breakpoint instruction at the specified address
     * @param context
     * @param address
     * @return true if a software breakpoint instruction is at the address
     * @throws DebugException
     */
    boolean isSoftwareBreakpointInstruction(IExecutionContext context, IAddress address) throws DebugException;
}
