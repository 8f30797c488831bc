/*
 * Provides debugger support for a 64-bit little-endian target whose only registered instruction
 * decoder is for A64. The class serves as its own instruction decoder, stack frame decoder,
 * register provider and breakpoint support. The constructor builds a disassembler, an execution
 * state, a generic decoder and run-control support around one shared connection. connect must run
 * before anything that reads the current exception level, because only connect creates the object
 * that reads the CPSR value. Instruction breakpoints try a software execution-address condition
 * first and fall back to a hardware one when the memory table allows it. addCapabilities then
 * checks the address against the region's instruction set and A64 alignment.
 */
package com.belbelio.debug.core.targetabstraction.oban;

import com.belbelio.debug.core.engine.registers.RegisterWrapper;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointProperties;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointControl;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointOption;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.execution.IExecutionState;
import com.belbelio.debug.core.interfaces.execution.IFunctionCall;
import com.belbelio.debug.core.interfaces.execution.IFunctionReturnValue;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.image.ImageFormat;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDecoder;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDetails;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDisassembler;
import com.belbelio.debug.core.interfaces.memory.IFlashProgrammingInfo;
import com.belbelio.debug.core.interfaces.memory.IMemoryManager;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.memory.RegionTableProperties;
import com.belbelio.debug.core.interfaces.memory.mmu.IMMUControl;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterProvider;
import com.belbelio.debug.core.interfaces.registers.IRegisterTable;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameDecoder;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.IRunControlSupport;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.abstraction.IVirtualizationState;
import com.belbelio.debug.core.interfaces.target.abstraction.InstructionSetData;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ExceptionLevel;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.InstructionSetA64;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ObanRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOperatingSystemAbstraction;
import com.belbelio.debug.core.targetabstraction.GenericInstructionDecoder;
import com.belbelio.debug.core.targetabstraction.oban.decoder.AArch64InstructionDecoder;
import com.belbelio.debug.core.targetabstraction.oban.disas.ObanDisassembler;
import com.belbelio.debug.core.targetabstraction.oban.elf.ObanElfHandlerFactory;
import com.belbelio.debug.core.targetabstraction.oban.registers.ObanRegisterHelper;
import com.belbelio.debug.icodec.InstructionDecoder;
import com.belbelio.debug.os.semihosting.SemihostingBareMetalOSAbstraction;
import com.belbelio.debug.targetaccess.device.BreakpointCondition;
import com.belbelio.util.HexNumberHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Each getter for a decoder, register provider or breakpoint support returns either this object or
 * a component built in the constructor, so all of them share the single connection passed in.
 */
public class ObanTargetAbstraction implements ITargetAbstraction, IInstructionDecoder, IStackFrameDecoder,
        IRegisterProvider, IBreakpointSupport
{

    private final ObanDisassembler disassembler;
    private final IConnection connection;
    private final ObanExecutionState executionState;
    private final GenericInstructionDecoder decoder;
    /**
     * Stays null until connect runs; getCurrentExceptionLevel, and through it
     * getSavedProcessorStatusRegister and getCurrentELR, dereference it, so they need connect to
     * have been called first.
     */
    private AbstractObanTarget architectureAbstraction;
    /**
     * Built once in the constructor; connect registers its filter later.
     */
    private ObanRunControlSupport runControlSupport;
    /**
     * Created lazily by getMMUControl on the first call and reused after that.
     */
    private IMMUControl mmuControl;

    public ObanTargetAbstraction(IConnection connection) throws DebugException
    {
        // The check runs before any component is built, so a null connection fails here and not
        // inside one of the collaborators that store it.
        if (connection == null)
        {
            throw new NullPointerException("connection can't be null");
        }
        this.connection = connection;
        disassembler = new ObanDisassembler(connection, this);
        executionState = new ObanExecutionState(connection);
        decoder = new GenericInstructionDecoder(connection, this);
        // The A64 decoder takes the shared icodec decoder instance and is registered under
        // ARMInstructionSets.A64, the set this class falls back to everywhere else.
        AArch64InstructionDecoder arm64Decoder =
            new AArch64InstructionDecoder(connection, this, InstructionDecoder.getInstance());
        decoder.registerInstSet(ARMInstructionSets.A64, arm64Decoder);
        runControlSupport = new ObanRunControlSupport(connection, this);
    }

    @Override
    public void cleanup() throws DebugException
    {
        destroy();
    }

    @Override
    public void destroy() throws DebugException
    {
    }

    /**
     * Passes the explicit instruction set straight to the generic decoder, which holds the A64
     * decoder registered in the constructor.
     */
    @Override
    public IInstructionDetails decode(IExecutionContext execContext, IAddress address, IInstructionSet instSet)
        throws DebugException
    {
        return decoder.decode(execContext, address, instSet);
    }

    /**
     * Resolves the instruction set from the region table first, so an address in a region tagged
     * with another set is decoded with that set and not with A64.
     */
    @Override
    public IInstructionDetails decode(IExecutionContext execContext, IAddress address) throws DebugException
    {
        IInstructionSet instSet = determineInstructionSet(execContext, address, true);
        return decode(execContext, address, instSet);
    }

    /**
     * Counts instructions in the range using the generic decoder without resolving an instruction
     * set here.
     */
    @Override
    public long getNumberOfInstructions(IExecutionContext execContext, IAddressRange range) throws DebugException
    {
        return decoder.getNumberOfInstructions(execContext, range);
    }

    /**
     * The order matters: architectureAbstraction has to exist before executionState.connect
     * receives it. The register provider is registered first, then the ELF64 image handler
     * factory, then the run-control filter.
     */
    @Override
    public void connect(ConnectionProperties connectionProperties) throws DebugException
    {
        // getRegisterProvider returns this object, so the table will call registerRegisters below.
        connection.getRegisterTable().registerRegisterProvider(getRegisterProvider());
        architectureAbstraction = new AbstractObanTarget(connection);
        executionState.connect(architectureAbstraction);
        connection.getImageControl().registerImageHanderFactory(ImageFormat.ELF64, new ObanElfHandlerFactory());
        runControlSupport.registerFilter();
    }

    @Override
    public void autoDetectByteOrder(IExecutionContext execContext) throws DebugException
    {
        // nothing to do here. only one endianness is supported
    }

    @Override
    public IRegisterProvider getRegisterProvider()
    {
        return this;
    }

    @Override
    public IBreakpointSupport getBreakpointSupport() throws FeatureNotSupportedException
    {
        return this;
    }

    @Override
    public IExecutionState getExecutionState() throws FeatureNotSupportedException
    {
        return executionState;
    }

    @Override
    public IInstructionDisassembler getDisassembler() throws FeatureNotSupportedException, DebugException
    {
        return disassembler;
    }

    /**
     * Returns the generic decoder itself, not this object, so callers that go through this getter
     * skip the region-table lookup done by the two-argument decode above.
     */
    @Override
    public IInstructionDecoder getInstructionDecoder() throws FeatureNotSupportedException
    {
        return decoder;
    }

    @Override
    public IFunctionCall getFunctionCall() throws FeatureNotSupportedException
    {
        // Function calls are not supported
        throw new FeatureNotSupportedException(IFunctionCall.class, getClass());
    }

    @Override
    public IFunctionReturnValue getFunctionReturnValue() throws FeatureNotSupportedException
    {
        // Function return values are not supported
        throw new FeatureNotSupportedException(IFunctionReturnValue.class, getClass());
    }

    @Override
    public IRunControlSupport getRunControlSupport() throws FeatureNotSupportedException
    {
        return runControlSupport;
    }

    @Override
    public ByteOrder getMemoryByteOrder(IExecutionContext execContext, IAddress address) throws DebugException
    {
        // always little endian
        return ByteOrder.LE;
    }

    /**
     * Flash programming is not offered for this target; callers get the exception and not a null
     * value.
     */
    @Override
    public IFlashProgrammingInfo getFlashProgrammingInfo() throws FeatureNotSupportedException
    {
        throw new FeatureNotSupportedException(IFlashProgrammingInfo.class, getClass());
    }

    @Override
    public IStackFrameDecoder getStackFrameDecoder() throws FeatureNotSupportedException
    {
        return this;
    }

    /**
     * Builds a new breakpoint from the connection's breakpoint control. It tags it with the
     * trust-address property and the instruction set when they are given, then lets
     * trySoftwareThenHardware pick and enable an execution-address condition.
     */
    @Override
    public IBreakpoint createInstructionBreakpoint(IExecutionContext execContext, IAddress address,
        IInstructionSet instructionSet, boolean trustAddress) throws DebugException
    {
        IBreakpoint bp = null;
        IBreakpointControl bpControl = null;

        // Memory table properties for the address decide whether software or hardware breakpoints
        // may be used there.
        IMemoryManager memManager = connection.getMemoryContext().getMemoryManager();

        // When the memory context has no memory manager, a freshly constructed properties object
        // is used instead of the per-address lookup.
        MemoryTableProperties memProperties = new MemoryTableProperties();
        if (memManager != null)
        {
            memProperties = memManager.getProperties(address);
        }

        bpControl = connection.getBreakpointControl();
        bp = bpControl.createBreakpoint(execContext);

        if (trustAddress)
        {
            // addInstructionBreakpointCapabilities reads this property later; when it is set, the
            // region-table lookup there is called with gotoTarget false.
            bp.getBreakpointProperties().setProperty(BreakpointProperties.TRUST_ADDRESS_FOR_INSTSET, Boolean.TRUE);
        }

        setInstructionSet(execContext, bp, instructionSet);

        return trySoftwareThenHardware(execContext, address, bp, memProperties);
    }

    /**
     * Does nothing when no instruction set is given or the breakpoint offers no INSTRUCTION_SET
     * condition; the breakpoint is then left without that condition.
     */
    private void setInstructionSet(IExecutionContext execContext, IBreakpoint bp, IInstructionSet instructionSet)
        throws DebugException
    {
        if (instructionSet != null && bp.findAvailableCondition(BreakpointConditions.INSTRUCTION_SET) != null)
        {
            IBreakpointCondition<IInstructionSet> cond =
                bp.findAvailableCondition(BreakpointConditions.INSTRUCTION_SET);
            List<IBreakpointCondition<?>> l = new ArrayList<IBreakpointCondition<?>>();
            l.add(cond);
            // The value is set after the condition is added to the list; the list holds the same
            // object, so the selected condition still carries the instruction set.
            cond.setValue(instructionSet);
            bp.selectConditions(execContext, l);
        }
    }

    /**
     * Each access test reads as "not stated, or stated as allowed". For example, a region with no
     * software-breakpoint entry, or one whose entry is true, tries software. A region whose entry
     * is false skips straight to the hardware test.
     */
    private IBreakpoint trySoftwareThenHardware(IExecutionContext execContext, IAddress address, IBreakpoint bp,
        MemoryTableProperties memProperties) throws DebugException, BreakpointException
    {
        if ((memProperties.hasSoftwareBreakpointAccess() && memProperties.getSoftwareBreakpointAccess())
            || !memProperties.hasSoftwareBreakpointAccess())
        {
            IBreakpointCondition<? super IAddress> condition =
                bp.findAvailableCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS);
            if (condition != null)
            {
                try
                {
                    // On success the breakpoint returns with the software condition selected and
                    // enabled.
                    enableBreakpointAtAddress(execContext, bp, address, condition);
                    return bp;
                }
                catch (BreakpointException e)
                {
                    // We can't insert a breakpoint
                    // Deselect the condition and try again
                    List<IBreakpointCondition<?>> conditions = new ArrayList<IBreakpointCondition<?>>();
                    conditions.add(condition);
                    // The failed software condition has to be deselected before the hardware
                    // condition is selected on the same breakpoint. Otherwise both address
                    // conditions would be selected together.
                    bp.deselectConditions(execContext, conditions);
                }
            }
        }
        if ((memProperties.hasHardwareBreakpointAccess() && memProperties.getHardwareBreakpointAccess())
            || !memProperties.hasHardwareBreakpointAccess())
        {
            // Fall back to a hardware breakpoint
            IBreakpointCondition<? super IAddress> condition =
                bp.findAvailableCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS);
            if (condition != null)
            {
                // Unlike the software attempt, a BreakpointException thrown here is not caught; it
                // reaches the caller.
                enableBreakpointAtAddress(execContext, bp, address, condition);
                return bp;
            }
            else
            {
                // The memory table allows hardware breakpoints here, but the breakpoint offers no
                // hardware execution-address condition.
                throw new BreakpointException(
                    com.belbelio.debug.core.targetabstraction.Messages.BREAKPOINT_NOT_AVAILABLE.format(address));
            }
        }
        else
        {
            // Reached when the memory table forbids hardware breakpoints and the software attempt
            // was skipped, failed or had no condition.
            throw new BreakpointException(
                com.belbelio.debug.core.targetabstraction.Messages.BREAKPOINT_NOT_AVAILABLE.format(address));
        }
    }

    /**
     * The address is set on the condition before it is selected, and selection happens before
     * enable, so the breakpoint is enabled with its address already in place.
     */
    private void enableBreakpointAtAddress(IExecutionContext execContext, IBreakpoint bp, IAddress address,
        IBreakpointCondition<? super IAddress> condition) throws BreakpointException, DebugException
    {
        condition.setValue(address);
        List<IBreakpointCondition<?>> conditions = new ArrayList<IBreakpointCondition<?>>();
        conditions.add(condition);
        bp.selectConditions(execContext, conditions);
        bp.enable(execContext);
    }

    /**
     * Reads the register named SP as a raw 64-bit value and wraps it in the current execution
     * address space, as reported by the execution state.
     */
    @Override
    public IAddress getTopOfStackAddress(IExecutionContext execContext) throws DebugException
    {
        IAddressSpace space = executionState.getExecutionAddressSpace(execContext);

        long linear =
            connection.getRegisterContext(execContext).findRegister(ObanRegisterNames.SP).getValueAsLong(execContext);
        return space.createAddress(linear);
    }

    /**
     * Same as getTopOfStackAddress but reads SP_EL1. The address is still built in the current
     * execution address space, whatever exception level the target is at.
     */
    @Override
    public IAddress getKernelTopOfStackAddress(IExecutionContext execContext) throws DebugException
    {
        IAddressSpace space = executionState.getExecutionAddressSpace(execContext);

        long linear = connection.getRegisterContext(execContext)
                .findRegister(ObanRegisterNames.SP_EL1)
                .getValueAsLong(execContext);
        return space.createAddress(linear);
    }

    /**
     * Compares call frame addresses. Equal addresses count as returned, so for example CFAs 0x8000
     * and 0x7FF0 give true, and 0x7FF0 against 0x8000 gives false.
     */
    @Override
    public boolean returnedToStackFrame(IStackFrame stack1, IStackFrame stack2) throws DebugException
    {
        IAddress stack1CFA = stack1.getCallFrameAddress();
        IAddress stack2CFA = stack2.getCallFrameAddress();

        if (stack1CFA.compareTo(stack2CFA) >= 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Ignores the context and always reports A64, while determineInstructionSet can report a
     * different set for a region tagged in the region table.
     */
    @Override
    public IInstructionSet getCurrentInstructionSet(IExecutionContext execContext) throws DebugException
    {
        return ARMInstructionSets.A64;
    }

    /**
     * The gotoTarget flag is not read here; the result comes only from the region table. If the
     * address has no region, or its region has no instruction set entry, the result is A64.
     */
    @Override
    public IInstructionSet determineInstructionSet(IExecutionContext execContext, IAddress address, boolean gotoTarget)
        throws DebugException
    {
        // get the instruction set from the region table properties
        IInstructionSet instructionSet = null;
        RegionTableProperties properties =
            connection.getMemoryContext().getRegionTable().find(address);
        if (properties != null && properties.contains(RegionTableProperties.INSTRUCTION_SET))
        {
            instructionSet = properties.getProperty(RegionTableProperties.INSTRUCTION_SET);
        }
        if (instructionSet == null)
        {
            instructionSet = ARMInstructionSets.A64;
        }

        return instructionSet;
    }

    /**
     * Lazily created and cached, so every later call returns the same instance.
     */
    @Override
    public IMMUControl getMMUControl() throws FeatureNotSupportedException
    {
        if (mmuControl == null)
        {
            mmuControl = new ObanMMUControl();
        }
        return mmuControl;
    }

    /**
     * Builds a new semihosting abstraction on every call instead of caching one.
     */
    @Override
    public IOperatingSystemAbstraction getBareMetalOSAbstraction() throws DebugException
    {
        return new SemihostingBareMetalOSAbstraction();
    }

    @Override
    public IArchitecture getArchitecture(IExecutionContext execContext)
    {
        return ObanArchitectures.ARM_V8_64;
    }

    /**
     * Fixed at 64 bits for every execution context.
     */
    @Override
    public int getPointerSizeInBits(IExecutionContext execContext)
    {
        return 64;
    }

    @Override
    public IStackFrame getFrame(IStackFrame frame) throws DebugException
    {
        return null;
    }

    /**
     * Register details are filled in by a new helper on each call; the same table object that was
     * passed in is returned.
     */
    @Override
    public IRegisterTable registerRegisters(IRegisterTable table) throws DebugException
    {
        ObanRegisterHelper helper = new ObanRegisterHelper(connection);
        helper.updateRegisterInformation(table);
        return table;
    }

    /**
     * A new anonymous instance is returned on every call; it reports stage-two translation as off
     * and no virtual machine ID.
     */
    @Override
    public IVirtualizationState getVirtualizationState()
    {
        return new IVirtualizationState()
        {

            @Override
            public boolean isStageTwoAddressTranslationEnabled(IExecutionContext context) throws DebugException
            {
                return false;
            }

            @Override
            public Integer getCurrentVirtualMachineID(IExecutionContext context) throws DebugException
            {
                return null;
            }

        };
    }

    /**
     * Sets the property on the register before the write and clears it again in finally. This way
     * a write that throws does not leave the register with the property still set.
     */
    @Override
    public void registerWriteWithNoEvent(IRegister register, IExecutionContext execContext, long value)
        throws DebugException
    {
        try
        {
            register.getProperties().setProperty(RegisterWrapper.DONT_SEND_WRITE_EVENT, Boolean.TRUE);
            register.setValueAsLong(execContext, value);
        }
        finally
        {
            register.getProperties().setProperty(RegisterWrapper.DONT_SEND_WRITE_EVENT, Boolean.FALSE);
        }
    }

    /**
     * Only instruction breakpoint checks are added; any breakpoint without an execution-address
     * condition passes through unchanged.
     */
    @Override
    public void addCapabilities(IExecutionContext execContext, IBreakpoint breakPoint) throws DebugException
    {
        addInstructionBreakpointCapabilities(execContext, breakPoint);
    }

    @Override
    public void set(IBreakpoint breakPoint, IExecutionContext execContext) throws DebugException
    {
    }

    @Override
    public void clear(IBreakpoint breakPoint) throws DebugException
    {
    }

    /**
     * A selected hardware address wins over a software one; if neither condition has a value, the
     * method returns without changes or checks.
     */
    private void addInstructionBreakpointCapabilities(IExecutionContext execContext, IBreakpoint breakpoint)
        throws DebugException
    {
        IAddress address = null;
        boolean isHardware = false;
        IBreakpointCondition<IAddress> condition =
            breakpoint.findSelectedCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS);
        if (condition != null && condition.getValue() != null)
        {
            // If the breakpoint is for a hardware breakpoint, use the address it is at
            address = condition.getValue();
            isHardware = true;
        }
        else
        {
            // If not a hardware breakpoint, look for the software breakpoint address
            condition = breakpoint.findSelectedCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS);
            if (condition != null && condition.getValue() != null)
            {
                address = condition.getValue();
            }
        }

        if (address != null)
        {
            IInstructionSet instructionSet = null;
            IBreakpointCondition<IInstructionSet> instSetCondition =
                breakpoint.findSelectedCondition(BreakpointConditions.INSTRUCTION_SET);
            // An instruction set that is already selected is used as it is; the region lookup and
            // the data-region check below are skipped.
            if (instSetCondition != null && instSetCondition.getValue() != null)
            {
                instructionSet = instSetCondition.getValue();
            }
            else
            {
                BreakpointProperties props = breakpoint.getBreakpointProperties();
                // The trust flag counts only when the property is present and true; the lookup
                // then gets gotoTarget false, otherwise true.
                boolean trustAddress = props.contains(BreakpointProperties.TRUST_ADDRESS_FOR_INSTSET)
                    && props.getProperty(BreakpointProperties.TRUST_ADDRESS_FOR_INSTSET).booleanValue();
                instructionSet = determineInstructionSet(execContext, address, !trustAddress);
                // A software breakpoint in a data region is rejected. A hardware breakpoint there
                // is accepted as it is, with no instruction set condition added and no alignment
                // check.
                if (instructionSet instanceof InstructionSetData)
                {
                    if (isHardware == false)
                    {
                        throw new BreakpointException(
                            com.belbelio.debug.core.targetabstraction.Messages.BREAKPOINT_SET_IN_DATA_REGION.format(address));
                    }
                    else
                    {
                        // Breakpoint address is data - return
                        return;
                    }
                }

                // Only reached when no instruction set condition was selected, so the set found in
                // the region table is recorded on the breakpoint.
                addInstructionSetCondition(execContext, breakpoint, instructionSet);
            }

            // A64 instructions must sit on 4-byte boundaries. For example 0x1000 % 4 is 0 and
            // passes, while 0x1002 % 4 is 2 and throws. An address with the top bit set is held as
            // a negative long, but Java's remainder still gives 0 only when the address is
            // aligned.
            if (instructionSet instanceof InstructionSetA64)
            {
                long value = address.getAddress();
                if (value % 4 != 0)
                {
                    throw new BreakpointException(Messages.UNALIGNED_AARCH64BREAKPOINT.format(address));
                }
            }

        }// Address available
    }

    /**
     * Guarded so a breakpoint that already has a selected instruction set condition is not given a
     * second one. The new condition is added, then fetched back from the available conditions and
     * selected.
     */
    private void addInstructionSetCondition(IExecutionContext execContext, IBreakpoint breakpoint,
        IInstructionSet instructionSet) throws PropertyException, DebugException
    {
        if (breakpoint.findSelectedCondition(BreakpointConditions.INSTRUCTION_SET) == null)
        {

            breakpoint.addCondition(
                new BreakpointCondition(BreakpointConditions.INSTRUCTION_SET, instructionSet));
            IBreakpointCondition<IInstructionSet> condition =
                breakpoint.findAvailableCondition(BreakpointConditions.INSTRUCTION_SET);
            List<IBreakpointCondition<?>> conditions = new ArrayList<IBreakpointCondition<?>>();
            conditions.add(condition);
            breakpoint.selectConditions(execContext, conditions);
        }

    }

    /**
     * Chooses the SPSR register matching the current exception level. EL0 and any other level fall
     * through to the default branch and return null, which is why the result is marked Nullable.
     */
    @Nullable
    public IRegister getSavedProcessorStatusRegister(IExecutionContext execContext) throws FeatureNotSupportedException, DebugException
    {
        IRegisterContext registerContext = connection.getRegisterContext(execContext);
        switch (getCurrentExceptionLevel(execContext))
        {
            case EL1:
                return registerContext.findRegister(ObanRegisterNames.SPSR_EL1);
            case EL2:
                return registerContext.findRegister(ObanRegisterNames.SPSR_EL2);
            case EL3:
                return registerContext.findRegister(ObanRegisterNames.SPSR_EL3);
            case EL0:
                // Does not have a Saved Processor Status Register
            default:
                break;
        }
        return null;
    }

    /**
     * Passes the raw CPSR value read by architectureAbstraction to ExceptionLevel, which works out
     * the level; connect must have run first.
     */
    public ExceptionLevel getCurrentExceptionLevel(IExecutionContext execContext) throws DebugException
    {
        return ExceptionLevel.getCurrentExceptionLevel(architectureAbstraction.readCpsrValue(execContext));
    }

	/**
	 * Looks the name up in ObanRegisterNames.fromString and returns that result unchanged.
	 */
	@Override
	public IRegisterName getRegisterName(String name)
	{
		return ObanRegisterNames.fromString(name);
	}

    @Override
    public boolean isSoftwareBreakpointInstruction(IExecutionContext execContext, IAddress address) throws DebugException {
        // Software breakpoint instructions are not detected
        return false;
    }

    /**
     * Only indexes 0 to 3 are mapped; a negative index or one of 4 or more throws. For example
     * index 2 reads X2 in the given execution context.
     */
    @Override
    public long getFunctionParameter(IExecutionContext execContext, int parameterIndex)
        throws DebugException, FeatureNotSupportedException
    {

        // Parameters 0 to 3 are read from X0 to X3
        IRegisterName registerName;
        switch (parameterIndex)
        {
            case 0:
                registerName = ObanRegisterNames.X0;
                break;

            case 1:
                registerName = ObanRegisterNames.X1;
                break;

            case 2:
                registerName = ObanRegisterNames.X2;
                break;

            case 3:
                registerName = ObanRegisterNames.X3;
                break;

            default:
                throw new FeatureNotSupportedException(
                    com.belbelio.debug.core.targetabstraction.Messages.UNABLE_TO_DETERMIN_PARAMETER_LOCATION.format(parameterIndex));
        }

        IRegister register = connection.getRegisterContext(execContext).findRegister(registerName);
        return register.getValueAsLong(execContext);
    }

    /**
     * Picks the ELR register for the current exception level. Any other level, such as EL0, leads
     * to an error naming the mode, and the message key refers to semihosting.
     */
    public IRegister getCurrentELR(IExecutionContext execContext, IRegisterContext regContext) throws DebugException
    {
        IRegister currentELR;
        ExceptionLevel el = getCurrentExceptionLevel(execContext);
        switch (el)
        {
            case EL1:
                currentELR = regContext.findRegister(ObanRegisterNames.ELR_EL1);
                break;
            case EL2:
                currentELR = regContext.findRegister(ObanRegisterNames.ELR_EL2);
                break;
            case EL3:
                currentELR = regContext.findRegister(ObanRegisterNames.ELR_EL3);
                break;
            default:
            // No ELR available; report the current mode bits
            long val = architectureAbstraction.readCpsrValue(execContext) & 0x1F;
            String mode = HexNumberHelper.toHexString(val);
            throw new DebugException(Messages.CANNOT_SEMIHOST_FROM_MODE.format(mode));
        }
        return currentELR;
    }

    /**
     * No command-line breakpoint options are offered; Collections.emptyList gives a shared
     * immutable list, so callers must not add to it.
     */
    @Override
    public List<IBreakpointOption<?>> listCommandLineOptions()
    {
        return Collections.emptyList();
    }

}
