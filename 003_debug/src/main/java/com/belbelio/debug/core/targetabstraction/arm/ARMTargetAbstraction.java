package com.belbelio.debug.core.targetabstraction.arm;

import com.belbelio.debug.core.engine.registers.RegisterWrapper;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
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
import com.belbelio.debug.core.interfaces.instructions.IInstructionDisassembler;
import com.belbelio.debug.core.interfaces.memory.ICodeMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.IFlashProgrammingInfo;
import com.belbelio.debug.core.interfaces.memory.IMemoryManager;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.memory.RegionTableProperties;
import com.belbelio.debug.core.interfaces.memory.mmu.IMMUControl;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterProvider;
import com.belbelio.debug.core.interfaces.registers.IRegisterTable;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameDecoder;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.IRunControlSupport;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.abstraction.IVirtualizationState;
import com.belbelio.debug.core.interfaces.target.abstraction.InstructionSetData;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMConnectionProperties;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv4;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv4T;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv5T;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv5TE;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv5TEJ;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv6;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv6K;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv6KZ;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv6M;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv6T2;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv7A;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv7AV;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv7M;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv7R;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.InstructionSetARM;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.InstructionSetThumb;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOperatingSystemAbstraction;
import com.belbelio.debug.core.targetabstraction.GenericInstructionDecoder;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.core.targetabstraction.arm.elf.ARMELFHandlerFactory;
import com.belbelio.debug.core.targetabstraction.arm.registers.CP15RegisterNames;
import com.belbelio.debug.core.targetabstraction.arm.registers.RegisterHelper;
import com.belbelio.debug.core.targetabstraction.arm.semihosting.ARMSemihostingSupport;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.ISemihostingSupport;
import com.belbelio.debug.os.semihosting.ISemihostingSupportProvider;
import com.belbelio.debug.os.semihosting.SemihostingBareMetalOSAbstraction;
import com.belbelio.debug.targetaccess.device.BreakpointCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The abstraction layer for ARM targets. It provides information such as disassembler, breakpoint support,
 * register provider, etc.
 * This class essentially acts as a 'wrapper' for the ARM target-specific abstractions.
 */
public class ARMTargetAbstraction implements ITargetAbstraction,
                                             IBreakpointSupport,
                                             IRegisterProvider,
                                             IStackFrameDecoder,
                                             ISemihostingSupportProvider
{
    /** The bit in the Coprocessor 15 control register which determines whether code is in Big/Little Endianness
     * For Armv7-R */
    static final long codeBigBit = 0x80000000L;

    /** The bit in the processor status register which determines whether data is in Big/Little Endianness */
    static final long dataBigBit = 0x200;

    /** 
     * The bit in the Coprocessor 15 register which tells the processor that data is big endian. 
     * 
     * @see CP15RegisterNames#CP15_CONTROL 
     */
    static final long beBit = 0x80;

    /* The name of the target abstraction */
    public final static String NAME = "ARM";

    /** Connection that is being controlled by this object (a single object is used to control all contexts) */
    private final IConnection connection;

    /**
     * The architecture of the target
     */
    private IArchitecture architecture;

    /**
     * The architecture specific implementation.
     */
    private AbstractARMTarget architectureAbstraction;

    /** Trace messages */
    private static Log log = LogFactory.getLog(ARMTargetAbstraction.class);

    /** Object that deals with Function return values */
    private IFunctionReturnValue functionReturnValue = null;

    /**
     * The default endianness of the core, updated by autoDetectByteOrder.
     */
    private ByteOrder defaultByteOrder = ByteOrder.LE;

    /** Handles the execution of functions on the Target */
    private final IFunctionCall functionCall;

    /** Object that gets information required to program Flash. */
    private final IFlashProgrammingInfo flashProgrammingInfo;

    /** Object that handles RunControl Support for the Target */
    private final ARMRunControlSupport runControlSupport;

    /** Object that detects that the execution address is in a veneer. */
    private final ARMVeneerDetector veneerDetector ;

    /** Object that provides access to ARM Execution State */
    private final ARMExecutionState execState;
    
    /** Object that provides access to ARM Virtualization State */
    private final ARMVirtualizationState virtualizationState;

    /** Internal cache for CP15 entries */
    private Map<List<RegisterSetKey>, IRegister> cp15ControlRegister = new HashMap<List<RegisterSetKey>, IRegister>();

    /** Instruction Decoder */
    private final GenericInstructionDecoder decoder;

    /** Instruction Disassembler */
    private final ARMDisassembler disassembler;

    /** ARM-specific semihosting support */
    private final ARMSemihostingSupport semihostingSupport;

    /** Thumb BKPT instruction with a zero immediate */
    private static final short THUMB_BP = (short)0xBE00;

    /** Mask that clears the 8-bit immediate of a Thumb BKPT instruction */
    private static final short THUMB_BP_MASK = (short)0xFF00;

    /** ARM BKPT instruction with a zero immediate */
    private static final int ARM_BP = 0xE1200070;

    /** Mask that clears the immediate fields (bits 0-3 and 8-19) of an ARM BKPT instruction */
    private static final int ARM_BP_MASK = ~0xFFF0F;

    /** Cached endianness for Armv7-M targets */
    private ByteOrder byteOrder;

    /**
     * Default constructor.
     *
     * @param connection The connection context for which to use with this abstraction.
     */
    public ARMTargetAbstraction(IConnection connection) throws DebugException
    {
        // Checked first so that every component created below receives a non-null connection.
        if (connection == null)
        {
            throw new NullPointerException("connection can't be null"); //$NON-NLS-1$
        }

        this.connection = connection;

        functionReturnValue = new ARMReturnValue(connection);
        functionCall = new ARMFunctionCall(connection, this);
        flashProgrammingInfo = new FlashProgrammingInfo();
        veneerDetector = new ARMVeneerDetector(connection, this);
        // This must follow the veneer detector, which it takes as an argument.
        runControlSupport = new ARMRunControlSupport(connection, veneerDetector);
        execState = new ARMExecutionState(connection);
        virtualizationState = new ARMVirtualizationState();
        disassembler = new ARMDisassembler(this.connection, this);
        decoder = new ARMDecoder(this.connection, this);
        semihostingSupport = new ARMSemihostingSupport(this.connection, this);
    }

    /**
     * Connect up the target abstraction
     *
     * @param connectionProperties
     * @throws DebugException
     */
    @Override
    public void connect(ConnectionProperties connectionProperties) throws DebugException
    {
        log.debug("Connecting ARM Target Abstraction: " + connectionProperties.toString()); //$NON-NLS-1$

        // Without an ARCHITECTURE property the architecture becomes ARM_UNKNOWN, which the chain
        // below maps to the v4 abstraction.
        if (connectionProperties.contains(ARMConnectionProperties.ARCHITECTURE))
        {
            architecture = connectionProperties.getProperty(ARMConnectionProperties.ARCHITECTURE);
        }
        else
        {
            // Architecture was not supplied, use unknown
            architecture = ARMArchitectures.ARM_UNKNOWN;
        }

        boolean isV7MFamily = (architecture == ARMArchitectures.ARM_V7M) || (architecture == ARMArchitectures.ARM_V6M);
        boolean isV7AFamily = (architecture == ARMArchitectures.ARM_V7A) || (architecture == ARMArchitectures.ARM_V7AV);

        // ARM_V6M uses the Armv7-M abstraction and ARM_V7AV the Armv7-A one. Any architecture not
        // named below gets the v4 abstraction.
        if (isV7MFamily)
        {
            architectureAbstraction = new ARMTargetV7M(this);
        }
        else if (isV7AFamily)
        {
            architectureAbstraction = new ARMTargetV7A(this);
        } else if (architecture == ARMArchitectures.ARM_V6) {
            architectureAbstraction = new ARMTargetV6(this);
        } else if (architecture == ARMArchitectures.ARM_V6KZ) {
            architectureAbstraction = new ARMTargetV6KZ(this);
        } else if (architecture == ARMArchitectures.ARM_V8){
            // V8 targets are handled as ARMv7A targets
            architectureAbstraction =  new ARMTargetV7A(this);
        }
        else
        {
            architectureAbstraction = new ARMTargetV4(this);
        }

        // The architecture abstraction is created only here, so these registrations and
        // connections must follow it. Until connect runs, methods that delegate to it cannot be
        // used.
        architectureAbstraction.registerDisassemblersAndDecoders(disassembler, decoder);

        execState.connect(architectureAbstraction);
        virtualizationState.connect(architectureAbstraction);
        connection.getImageControl().registerImageHanderFactory(ImageFormat.ELF, new ARMELFHandlerFactory());

        runControlSupport.registerFilter();
        semihostingSupport.connect();
    }

    /*
     * In certain architecture revisions, the endianness can be determined reliably from reading a register.
     * Other architecture revisions can only cope with one. In this case, we need to determine that
     * endianness based on the current state of the target.
     */
    @Override
    public void autoDetectByteOrder(IExecutionContext execContext) throws DebugException {
        // The result is stored as defaultByteOrder, the same value getMemoryByteOrder returns when
        // no register decides. If no register answers, the previous default is kept, which is LE
        // at first. On Armv7-M this call also fills the cached order.
        IAddressSpace space = execState.getExecutionAddressSpace(execContext);
        defaultByteOrder = getMemoryByteOrder(execContext, connection.getAddressFactory().getZeroAddress(space));
    }

    /**
     * The target is being disconnected. But the abstraction can still be used.
     * <p>
     * Here we perform any general clean-up/unloading of resources used during
     * a debugging session.
     *
     * @throws DebugException if unable to cleanup resources used by the target.
     */
    @Override
    public void cleanup() throws DebugException
    {
        log.debug("Disconnecting ARM Target Abstraction"); //$NON-NLS-1$
    }

    /**
     * The target is being disconnected. The abstraction can no longer be used.
     *
     * @throws DebugException if unable to free memory occupied by the target.
     */
    @Override
    public void destroy() throws DebugException
    {
        // no resources to free
    }

    /**
     * Only instruction-address breakpoints are adjusted here; set and clear below only log.
     */
    @Override
    public void addCapabilities(IExecutionContext execContext, IBreakpoint breakPoint) throws DebugException
    {
        log.debug("Add breakpoint capabilities to " + breakPoint); //$NON-NLS-1$

        addInstructionBreakpointCapabilities(execContext, breakPoint);
    }

    @Override
    public void clear(IBreakpoint breakPoint) throws DebugException
    {
        log.debug("Clear breakpoint " + breakPoint); //$NON-NLS-1$
    }

    @Override
    public void set(IBreakpoint breakPoint, IExecutionContext execContext) throws DebugException {
        log.debug("Set breakpoint " + breakPoint); //$NON-NLS-1$
    }

    /**
     * Return this
     */
    @Override
    public IRegisterProvider getRegisterProvider()
    {
        return this;
    }

    /**
     * Return this
     */
    @Override
    public IBreakpointSupport getBreakpointSupport()
    {
        return this;
    }

    /**
     * Return the ARM Execution State object
     */
    @Override
    public IExecutionState getExecutionState() {
        return execState;
    }

    /**
     * Register information for this core.
     */
    @Override
    public IRegisterTable registerRegisters(IRegisterTable table) throws DebugException, RegisterException
    {
        RegisterHelper helper = new RegisterHelper(connection);
        helper.updateRegisterInformation(table, architecture);
        return table;
    }

    /**
     * Add capabilities to the instruction breakpoint with regards to instruction set and address size
     */
    private void addInstructionBreakpointCapabilities(IExecutionContext execContext, IBreakpoint breakpoint)
                    throws DebugException
    {
        // A hardware address condition takes priority over a software one. With neither, the
        // breakpoint is left unchanged.
        IAddress address = null;
        boolean isHardware = false;
        IBreakpointCondition<IAddress> addressCondition =
                        breakpoint.findSelectedCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS);

        if (addressCondition != null && addressCondition.getValue() != null)
        {
            address = addressCondition.getValue();
            isHardware = true;
        }
        else
        {
            addressCondition = breakpoint.findSelectedCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS);

            if (addressCondition != null && addressCondition.getValue() != null) {
                address = addressCondition.getValue();
            }
        }

        if (address != null) {
            IInstructionSet instructionSet = null;

            IBreakpointCondition<IInstructionSet> condition =
                            breakpoint.findSelectedCondition(BreakpointConditions.INSTRUCTION_SET);

            // An instruction set already selected on the breakpoint is used as it is. This skips
            // the data-region check and adds no condition.
            if (condition != null && condition.getValue() != null)
            {
                instructionSet = condition.getValue();
            }
            else
            {
                BreakpointProperties props = breakpoint.getBreakpointProperties();
                // When TRUST_ADDRESS_FOR_INSTSET is true the core is not queried, so only the
                // region table and the low address bits decide.
                boolean trustAddress = props.contains(BreakpointProperties.TRUST_ADDRESS_FOR_INSTSET) &&
                                       props.getProperty(BreakpointProperties.TRUST_ADDRESS_FOR_INSTSET).booleanValue();
                
                instructionSet = determineInstructionSet(execContext, address, !trustAddress);
                // A data region refuses a software breakpoint. A hardware one is kept without an
                // instruction set or an alignment check.
                if (instructionSet instanceof InstructionSetData)
                {
                    if (isHardware)
                    {
                        return;
                    }
                    else
                    {
                        throw new BreakpointException(Messages.BREAKPOINT_SET_IN_DATA_REGION.format(address));
                    }
                }
                addInstructionSetCondition(execContext, breakpoint, instructionSet);
            }

            long value = address.getAddress();

            if (instructionSet instanceof InstructionSetARM)
            {
                // ARM instructions are 4 bytes. An address such as 0x8002 under the ARM set is
                // refused, not rounded.
                if (value % 4 != 0)
                {
                    throw new BreakpointException(Messages.UNALIGNED_ARMBREAKPOINT.format(address));
                }
            }
            else if (instructionSet instanceof InstructionSetThumb)
            {
                // An odd Thumb address such as 0x8001 becomes 0x8000. It is written back to
                // whichever condition supplied it, hardware or software. A halfword-aligned
                // address such as 0x8002 is left as it is.
                if (value % 2 != 0)
                {
                    //We have an unaligned Thumb breakpoint, bring it down to its correct
                    //position and set the address on the condition directly
                    address = address.addOffset(-1);
                    addressCondition.setValue(address);
                }
            }
        }
    }

    /**
     * Adds the instructionSet condition to the breakpoint
     *
     * @param execContext
     * @param breakpoint
     * @param instructionSet
     * @throws PropertyException
     * @throws DebugException
     */
    private void addInstructionSetCondition(IExecutionContext execContext, IBreakpoint breakpoint,
                    IInstructionSet instructionSet) throws PropertyException, DebugException
    {
        // A condition is added only when none is selected yet, so an instruction set chosen
        // earlier is never overwritten. The added condition is then fetched back from the
        // available ones and selected.
        if (breakpoint.findSelectedCondition(BreakpointConditions.INSTRUCTION_SET) == null)
        {
            breakpoint.addCondition(new BreakpointCondition(BreakpointConditions.INSTRUCTION_SET, instructionSet));
            IBreakpointCondition<IInstructionSet> condition =
                            breakpoint.findAvailableCondition(BreakpointConditions.INSTRUCTION_SET);

            List<IBreakpointCondition<?>> conditions = new ArrayList<IBreakpointCondition<?>>();
            conditions.add(condition);
            breakpoint.selectConditions(execContext, conditions);
        }
    }

    /**
     * Return the disassembler
     */
    @Override
    public IInstructionDisassembler getDisassembler() throws DebugException
    {
        return disassembler;
    }

    /**
     * Return the memory decoder instance required to convert memory blocks into ARM Data and instructions
     */
    @Override
    public IInstructionDecoder getInstructionDecoder()
    {
        return decoder;
    }

    /**
     * Never returns null. A region-table instruction set wins over everything else, and ARM is
     * used when nothing else decides.
     */
    @Override
    public IInstructionSet determineInstructionSet(IExecutionContext execContext,
                                                   IAddress address,
                                                   boolean gotoTarget)
                                                   throws DebugException
    {
        IInstructionSet instructionSet = null;

        RegionTableProperties properties =
                        connection.getMemoryContext().getRegionTable().find(address);
        if (properties != null && properties.contains(RegionTableProperties.INSTRUCTION_SET))
        {
            instructionSet = properties.getProperty(RegionTableProperties.INSTRUCTION_SET);
        }
        else
        {
            // A set bit 0 or bit 1 rules out a 4-byte ARM instruction. For example, 0x8001 and
            // 0x8002 are both taken as Thumb, while 0x8000 is not decided here.
            long value = address.getAddress();

            //Either of the two low bits set on the address means Thumb
            if ((value & 3) != 0)
            {
                instructionSet = ARMInstructionSets.THUMB;
            }

            // The live core state is consulted only when the caller allows it and the core is
            // halted. Otherwise an aligned address ends up as ARM.
            boolean isStopped = connection.isStopped(execContext);
            if (isStopped && gotoTarget && instructionSet == null)
            {
                instructionSet = architectureAbstraction.getInstructionSet(execContext);
            }
        }

        if (instructionSet == null)
        {
            instructionSet = ARMInstructionSets.ARM;
        }

        return instructionSet;
    }

    /**
     * Return the Function StackCall, required to call functions on the target
     */
    @Override
    public IFunctionCall getFunctionCall()
    {
        return functionCall;
    }

    /**
     * Return the ReturnValue indication, required to call functions on the target
     */
    @Override
    public IFunctionReturnValue getFunctionReturnValue()
    {
        return functionReturnValue;
    }

    /**
     * Return the Run Control Support objects, required to run control the target and to perform single
     * steps
     */
    @Override
    public IRunControlSupport getRunControlSupport()
    {
        return runControlSupport;
    }

    /**
     * Return the architecture supplied by the connection properties.
     */
    @Override
    public IArchitecture getArchitecture(IExecutionContext execContext)
    {
        return architecture;
    }

    /**
     * On Armv7-M the order is read from AIRCR until a read succeeds, and then kept. Every
     * other architecture is recomputed on each call. The PSR E bit is tried first, except on v4 to
     * v5TEJ. Then CP15 control bit 7 is tried for v4 to v6. The last resort is defaultByteOrder.
     */
    @Override
    public ByteOrder getMemoryByteOrder(IExecutionContext execContext, IAddress address) throws DebugException
    {
        if (architecture instanceof ArchitectureARMv7M)
        {
            // The order is stored only after a successful read, so a failed read returns LE
            // and AIRCR is read again on the next call.
            if (byteOrder == null)
            {
                try
                {
                    IRegister aircrRegister = getAircrRegister(execContext);
                    // Bit 15 of AIRCR set means BE8; a clear bit keeps LE.
                    if (checkBit(aircrRegister.getValueAsLong(execContext), 0x8000))
                    {
                        byteOrder = ByteOrder.BE8;
                    }
                    else
                    {
                        byteOrder = ByteOrder.LE;
                    }
                }
                catch (DebugException e)
                {
                    log.debug("Unable to read AIRCR, assuming little endian for now"); //$NON-NLS-1$
                    return ByteOrder.LE;
                }
            }
            return byteOrder;
        }

        // v4 to v5TEJ skip the PSR and go straight to CP15. Every other architecture, including
        // ARM_UNKNOWN, tries the PSR first.
        if (!(architecture instanceof ArchitectureARMv4           ||
              architecture instanceof ArchitectureARMv4T          ||
              architecture instanceof ArchitectureARMv5T          ||
              architecture instanceof ArchitectureARMv5TE         ||
              architecture instanceof ArchitectureARMv5TEJ))
        {
            try
            {
                IRegister cpsrRegister = getPsrRegister(execContext);

                // dataBigBit is bit 9 of the PSR. When it is clear the data is little endian on
                // every architecture that gets here.
                if (checkBit(cpsrRegister.getValueAsLong(execContext), dataBigBit))
                {
                    if (architecture instanceof ArchitectureARMv7R)
                    {
                        //CP15 tells us whether data and code are big endian - we use the same
                        //register for both a lot of the time so we only do this once
                        IRegister cp15ControlRegister = getCp15ControlRegister(execContext);
                        // On Armv7-R, CP15 control bit 31 set gives BE and a clear bit gives BE8.
                        if (checkBit(cp15ControlRegister.getValueAsLong(execContext), codeBigBit))
                        {
                            return ByteOrder.BE;
                        }
                        else
                        {
                            return  ByteOrder.BE8;
                        }
                    }
                    else if ((architecture instanceof ArchitectureARMv7A) ||
                             (architecture instanceof ArchitectureARMv7AV))
                    {
                        return ByteOrder.BE8;
                    }
                    else
                    {
                        return ByteOrder.BE;
                    }
                }
                else
                {
                    return ByteOrder.LE;
                }

            } catch (RegisterNotFoundException e)
            {
                // If register not found, fall through to the checks below
            }
            catch (DebugException ex)
            {
                // Read failures other than a missing register are reported instead of falling back
                // to a default order.
                throw new DebugException(Messages.UNABLE_TO_DETERMINE_ENDIANNESS, ex);
            }
        }

        // A v6-family core reaches this only when its PSR was not found, since a readable PSR has
        // already returned. v4 to v5TEJ always come here.
        if (architecture instanceof ArchitectureARMv4 ||
            architecture instanceof ArchitectureARMv4T ||
            architecture instanceof ArchitectureARMv5T ||
            architecture instanceof ArchitectureARMv5TE ||
            architecture instanceof ArchitectureARMv5TEJ ||
            architecture instanceof ArchitectureARMv6 ||
            architecture instanceof ArchitectureARMv6K ||
            architecture instanceof ArchitectureARMv6KZ ||
            architecture instanceof ArchitectureARMv6M ||
            architecture instanceof ArchitectureARMv6T2) {
            //These architectures employ CP15 to determine Data Endianess
            try {
                // TODO: Create a CP15 reader for older targets
                IRegister cp15ControlRegister = getCp15ControlRegister(execContext);
                // beBit is bit 7 of the CP15 control register. A clear bit does not return LE; it
                // falls through to defaultByteOrder.
                if (checkBit(cp15ControlRegister.getValueAsLong(execContext), beBit)) {
                    return ByteOrder.BE;
                }

            } catch (RegisterNotFoundException e) {
                // If register not found, use the default
            } catch (DebugException ex) {
                throw new DebugException(Messages.UNABLE_TO_DETERMINE_ENDIANNESS, ex);
            }

        }
        // Otherwise fall back to the default
        return defaultByteOrder;
    }

    /**
     * True only when every bit of the mask is set. The masks used here are single bits, so this
     * acts as a plain bit test.
     */
    private boolean checkBit(long cpsrValue, long eBitMask) {
        if ((cpsrValue & eBitMask) == eBitMask)
        {
            return true;
        }

        return false;
    }

    @Override
    public IFlashProgrammingInfo getFlashProgrammingInfo()
    {
        return flashProgrammingInfo;
    }

    @Override
    public IStackFrameDecoder getStackFrameDecoder()
    {
        return this;
    }

    @Override
    public IStackFrame getFrame(IStackFrame frame) throws DebugException
    {
        //TODO Find a way to return AEABI if its loaded up?
        return null;
    }

    /**
     * Return the connection
     */
    public IConnection getConnection()
    {
        return connection;
    }
    
    /**
     * Tries a software breakpoint first, then hardware. The trust flag and instruction set are
     * placed on the breakpoint before any address condition is selected or enabled.
     */
    @Override
    public IBreakpoint createInstructionBreakpoint(IExecutionContext execContext,
                                                   IAddress address,
                                                   IInstructionSet instructionSet,
                                                   boolean trustAddress)
                                                   throws DebugException, BreakpointException
    {
        IBreakpoint bp = null;

        IBreakpointControl bpControl = null;
        IMemoryManager memManager = connection.getMemoryContext().getMemoryManager();
        MemoryTableProperties memProperties = new MemoryTableProperties();
        // Without a memory manager the properties stay empty, and empty properties permit both
        // software and hardware breakpoints.
        if (memManager != null)
        {
            memProperties = memManager.getProperties(address);
        }

        bpControl = connection.getBreakpointControl();

        bp = bpControl.createBreakpoint(execContext);
        if (trustAddress)
        {
            bp.getBreakpointProperties().setProperty(BreakpointProperties.TRUST_ADDRESS_FOR_INSTSET, Boolean.TRUE);
        }
        setInstructionSet(execContext, bp, instructionSet);

        return trySoftwareThenHardware(execContext, address, bp, memProperties);
    }
    
    /**
     * Creates an instruction breakpoint, trying a hardware breakpoint before a software one.
     */
    public IBreakpoint createInstructionBreakpointHardwareFirst(IExecutionContext execContext,
                                                   IAddress address,
                                                   IInstructionSet instructionSet,
                                                   boolean trustAddress)
                                                   throws DebugException, BreakpointException
    {
        IBreakpoint bp = null;

        IBreakpointControl bpControl = null;
        IMemoryManager memManager = connection.getMemoryContext().getMemoryManager();
        MemoryTableProperties memProperties = new MemoryTableProperties();
        if (memManager != null)
        {
            memProperties = memManager.getProperties(address);
        }

        bpControl = connection.getBreakpointControl();

        bp = bpControl.createBreakpoint(execContext);
        if (trustAddress)
        {
            bp.getBreakpointProperties().setProperty(BreakpointProperties.TRUST_ADDRESS_FOR_INSTSET, Boolean.TRUE);
        }
        setInstructionSet(execContext, bp, instructionSet);

        return tryHardwareThenSoftware(execContext, address, bp, memProperties);
    }

    /**
     * A breakpoint kind is permitted when the memory properties say nothing about it or explicitly
     * allow it. A failed software enable is undone and hardware is tried next. A failed hardware
     * enable propagates because nothing is left to try. BREAKPOINT_NOT_AVAILABLE is thrown when
     * hardware is forbidden or offers no condition.
     */
    private IBreakpoint trySoftwareThenHardware(IExecutionContext execContext, IAddress address,
                                                IBreakpoint bp,
                                                MemoryTableProperties memProperties)
                    throws DebugException, BreakpointException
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
                    enableBreakpointAtAddress(execContext, bp, address, condition);
                    return bp;
                }
                catch (BreakpointException e)
                {
                    //Remove the address from the condition
                    List<IBreakpointCondition<?>> conditions = new ArrayList<IBreakpointCondition<?>>();
                    conditions.add(condition);
                    bp.deselectConditions(execContext, conditions);

                    //Fall back to a hardware breakpoint
                }
            }
        }

        if ((memProperties.hasHardwareBreakpointAccess() && memProperties.getHardwareBreakpointAccess())
            || !memProperties.hasHardwareBreakpointAccess())
        {
            IBreakpointCondition<? super IAddress> condition =
                            bp.findAvailableCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS);

            if (condition != null)
            {
                enableBreakpointAtAddress(execContext, bp, address, condition);
                return bp;
            }
            else
            {
                throw new BreakpointException(Messages.BREAKPOINT_NOT_AVAILABLE.format(address));
            }
        }
        // Memory properties forbid this breakpoint type
        throw new BreakpointException(Messages.BREAKPOINT_NOT_AVAILABLE.format(address));
    }
    
    /**
     * This has the same rules as trySoftwareThenHardware in reverse order. A failing hardware
     * enable falls back to software, and a failing software enable propagates.
     */
    private IBreakpoint tryHardwareThenSoftware(IExecutionContext execContext, IAddress address,
                                                IBreakpoint bp,
                                                MemoryTableProperties memProperties)
                    throws DebugException, BreakpointException
    {
        // Hardware breakpoint
        if ((memProperties.hasHardwareBreakpointAccess() && memProperties.getHardwareBreakpointAccess())
            || !memProperties.hasHardwareBreakpointAccess())
        {
            IBreakpointCondition<? super IAddress> condition =
                            bp.findAvailableCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS);

            if (condition != null)
            {
                try
                {
                    enableBreakpointAtAddress(execContext, bp, address, condition);
                    return bp;
                }
                catch (BreakpointException e)
                {
                    //Remove the address from the condition
                    List<IBreakpointCondition<?>> conditions = new ArrayList<IBreakpointCondition<?>>();
                    conditions.add(condition);
                    bp.deselectConditions(execContext, conditions);

                    //Fall back to a software breakpoint
                }
            }
        }

        // Software breakpoint
        if ((memProperties.hasSoftwareBreakpointAccess() && memProperties.getSoftwareBreakpointAccess())
            || !memProperties.hasSoftwareBreakpointAccess())
        {
            IBreakpointCondition<? super IAddress> condition =
                            bp.findAvailableCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS);

            if (condition != null)
            {
                enableBreakpointAtAddress(execContext, bp, address, condition);
                return bp;
            }
            else
            {
                throw new BreakpointException(Messages.BREAKPOINT_NOT_AVAILABLE.format(address));
            }
        }
        // Memory properties forbid this breakpoint type
        throw new BreakpointException(Messages.BREAKPOINT_NOT_AVAILABLE.format(address));
    }

    /**
     * Creates and enables a breakpoint on the given vector, or returns null if the vector is not available.
     */
    @SuppressWarnings("unchecked")
    public IBreakpoint createVectorBreakpoint(IExecutionContext execContext, PropertyKey<Object> vector)
                    throws DebugException
    {
        // Returns null when the breakpoint offers no condition for this vector, so callers must
        // check the result.
        IBreakpointControl bpControl = connection.getBreakpointControl();
        IBreakpoint bp = bpControl.createBreakpoint(execContext);

        //Set the vector as a new condition
        IBreakpointCondition<Object> condition =
                        bp.findAvailableCondition(vector);

        if (condition != null)
        {
            bp.selectConditions(execContext, Arrays.asList(new IBreakpointCondition[]{condition}));
            bp.enable(execContext);
            return bp;
        }
        else
        {
            return null;
        }
    }

    /**
     * Helper method that sets up the instructionSet on the breakpoint.
     *
     * @param execContext The execution context for which to enable the breakpoint at the given location.
     * @param bp the breakpoint to set instruction set on
     * @param instructionSet the instruction used in this breakpoint
     *
     * @throws DebugException If the facility is not available or cannot be enabled at the given location.
     */
    private void setInstructionSet(IExecutionContext execContext,
                                   IBreakpoint bp, IInstructionSet instructionSet)
                    throws DebugException
    {
        // Nothing happens when no instruction set is given or the breakpoint offers no
        // instruction-set condition. The value is set before the condition is selected.
        if (instructionSet != null &&
                        bp.findAvailableCondition(BreakpointConditions.INSTRUCTION_SET) != null)
        {
            IBreakpointCondition<IInstructionSet> cond =
                            bp.findAvailableCondition(BreakpointConditions.INSTRUCTION_SET);

            List<IBreakpointCondition<?>> l = new ArrayList<IBreakpointCondition<?>>();
            l.add(cond);
            cond.setValue(instructionSet);
            bp.selectConditions(execContext, l);
        }
    }

    /**
     * Helper method that sets up the breakpoint at the given address using the given breakpoint condition
     *
     * Precondition: In order for this method to work as expected, the condition must "belong" to the given breakpoint
     * and represent a valid breakpoint condition ( an address that resolves to an memory address such as a line number
     * does not suffice as they are more general condition)
     *
     * @param execContext The execution context for which to enable the breakpoint at the given location.
     * @param bp the breakpoint to handle
     * @param address The address at which to enable the breakpoint at.
     * @param condition Breakpoint condition used to enable the breakpoint (conditon must belong to the breakpoint)
     * @throws BreakpointException If the facility is not available or cannot be enabled at the given location.
     * @throws DebugException If the facility is not available or cannot be enabled at the given location.
     */
    private void enableBreakpointAtAddress(IExecutionContext execContext, IBreakpoint bp,
                                           IAddress address, IBreakpointCondition<? super IAddress> condition)
                    throws BreakpointException, DebugException
    {
        // The address goes onto the condition before it is selected, and selection comes before
        // enable, so the breakpoint is enabled at the new address.
        condition.setValue(address);

        List<IBreakpointCondition<?>> conditions = new ArrayList<IBreakpointCondition<?>>();
        conditions.add(condition);

        bp.selectConditions(execContext, conditions);
        bp.enable(execContext);
    }

    /**
     * Determines whether or not this is an ARM core in the Thumb state when an SVC has occurred
     *
     * @return true if this is Thumb state.
     * @throws RegisterException
     * @throws DebugException
     */
    public boolean isSVCInThumbState(IExecutionContext execContext)
                    throws RegisterException, DebugException
    {
        return architectureAbstraction.isSVCInThumbState(execContext);
    }

    /**
     * Determines whether or not this is an ARM core in the Thumb state.
     *
     * @return true if this is Thumb state.
     * @throws RegisterException
     * @throws DebugException
     */
    public boolean isInThumbState(IExecutionContext execContext) throws RegisterException, DebugException
    {
        return architectureAbstraction.isInThumbState(execContext);
    }

    /**
     * Sets the core into Thumb state.
     *
     * @param execContext context
     * @throws RegisterException
     * @throws DebugException
     */
    public void setThumbState(IExecutionContext execContext) throws RegisterException, DebugException
    {
        architectureAbstraction.setThumbState(execContext);
    }

    /**
     * Sets the core into ARM state.
     *
     * @param execContext context
     * @throws RegisterException
     * @throws DebugException
     */
    public void setARMState(IExecutionContext execContext) throws RegisterException, DebugException
    {
        architectureAbstraction.setARMState(execContext);
    }

    /**
     * Determine the top of stack address from the stack pointer of the given context.
     *
     * @param execContext The execution context for which to get the top of stack address of.
     * @return The top of stack address.
     * @throws DebugException If the facility is not available or the address could not be determined.
     */
    @Override
    public IAddress getTopOfStackAddress(IExecutionContext execContext) throws DebugException
    {
        return connection.getAddressFactory().createAddress(
            connection.getExecutionState().getExecutionAddressSpace(execContext),
            connection.getRegisterContext(execContext).findRegister(ARMRegisterNames.SP).getValueAsLong(execContext));
    }

    /**
     * Determine the Kernel Top of Stack address of the given target context.
     *
     * @param execContext
     *            The execution context for which to get the kernel top of stack address of.
     * @return
     *         The kernel top of stack address.
     * @throws DebugException
     *             If the facility is not available or the address could not be determined.
     */
    @Override
    public IAddress getKernelTopOfStackAddress(IExecutionContext execContext) throws DebugException
    {
        // Uses the supervisor-mode stack pointer SP_SVC rather than the current mode's SP.
        return connection.getAddressFactory().createAddress(
            connection.getExecutionState().getExecutionAddressSpace(execContext),
            connection.getRegisterContext(execContext).findRegister(ARMRegisterNames.SP_SVC).getValueAsLong(execContext));
    }

    /**
     * Frame 1 counts as returned to frame 2 when its call frame address is at or above frame 2's,
     * and equal addresses count too. For example, 0x20001000 against 0x20000FF0 gives true.
     */
    @Override
    public boolean returnedToStackFrame(IStackFrame stack1, IStackFrame stack2) throws DebugException
    {
        //A simple check - is the first frame's call frame address not below the second's
        IAddress stack1CFA = stack1.getCallFrameAddress();
        IAddress stack2CFA = stack2.getCallFrameAddress();

        if (stack1CFA.compareTo(stack2CFA) >= 0)
        {
            return true;
        }
        return false;
    }
    
    @Override
    public IInstructionSet getCurrentInstructionSet(IExecutionContext execContext) throws DebugException
    {
        // Only ARM or Thumb is reported; a core not in Thumb state is reported as ARM.
        if (architectureAbstraction.isInThumbState(execContext))
        {
            return ARMInstructionSets.THUMB;
        }
        return ARMInstructionSets.ARM;
    }

    @Override
    public IMMUControl getMMUControl() throws FeatureNotSupportedException
    {
        return architectureAbstraction.getMMUControl();
    }

    @Override
    public IOperatingSystemAbstraction getBareMetalOSAbstraction() throws DebugException
    {
        return new SemihostingBareMetalOSAbstraction();
    }

    /**
     * Fixed at 32 for every architecture, including ARM_V8, which connect handles as Armv7-A.
     */
    @Override
    public int getPointerSizeInBits(IExecutionContext execContext)
    {
        return 32;
    }

    /**
     * Return the processor status register of the given context.
     */
    public IRegister getPsrRegister(IExecutionContext execContext) throws FeatureNotSupportedException, DebugException
    {
        return architectureAbstraction.getProcessorStatusRegister(execContext);
    }

    /**
     * Return the saved processor status register for supervisor mode.
     */
    public IRegister getSpsrSvcRegister(IExecutionContext execContext)
                    throws FeatureNotSupportedException, DebugException
    {
        return architectureAbstraction.getSavedProcessorStatusRegisterSvc(execContext);
    }

    /**
     * Return the CP15 control register, cached per register set.
     */
    public IRegister getCp15ControlRegister(IExecutionContext execContext)
                    throws FeatureNotSupportedException, DebugException
    {
        // The lookup is cached per list of register set keys, so contexts with the same sets share
        // one register object. Callers read its value on each use.
        IRegisterContext registerContext = connection.getRegisterContext(execContext);

        List<RegisterSetKey> keySet = registerContext.getRegisterSetKeys();

        if (!cp15ControlRegister.containsKey(keySet))
        {
            cp15ControlRegister.put(keySet, registerContext.findRegister(CP15RegisterNames.CP15_CONTROL));
        }

        return cp15ControlRegister.get(keySet);
    }

    /**
     * Return the AIRCR register of the given context.
     */
    public IRegister getAircrRegister(IExecutionContext execContext) throws DebugException
    {
        IRegisterContext registerContext = connection.getRegisterContext(execContext);
        return registerContext.findRegister(ARMRegisterNames.AIRCR);
    }

    /**
     * The no-event flag covers only this write. The finally block clears it even when the write
     * throws, so later writes still send events. Cached architecture values and this context's
     * execution state are dropped because the write may change what they were computed from.
     */
    @Override
    public void registerWriteWithNoEvent(IRegister register, IExecutionContext execContext, long newValue)
                    throws RegisterException, PropertyException, DebugException
    {
        try
        {
            register.getProperties().setProperty(RegisterWrapper.DONT_SEND_WRITE_EVENT, Boolean.TRUE);
            register.setValueAsLong(execContext, newValue);
            // architectureAbstraction is set only by connect, so a write before connecting skips
            // this flush.
            if (architectureAbstraction != null)
            {
                architectureAbstraction.flushCachedValues();
            }
            execState.getCache().remove(execContext);
        }
        finally
        {
            register.getProperties().setProperty(RegisterWrapper.DONT_SEND_WRITE_EVENT, Boolean.FALSE);
        }
    }

    /**
     * Return the ARM Virtualization State object
     */
    @Override
    public IVirtualizationState getVirtualizationState()
    {
        return virtualizationState;
    }

    @Override
    public IRegisterName getRegisterName(String name) {
        return ARMRegisterNames.fromString(name);
    }

    /**
     * The target is read only when the region table gives this address an instruction set. With no
     * entry, no set, or a set other than ARM or Thumb, the answer is false.
     */
    @Override
    public boolean isSoftwareBreakpointInstruction(IExecutionContext execContext,
    											   IAddress address) throws DebugException
    {
    	// determine the instruction set from the region table 
        RegionTableProperties regionProps =
                        connection.getMemoryContext().getRegionTable().find(address);
        IInstructionSet instSet = null;

        if (regionProps != null &&
            regionProps.contains(RegionTableProperties.INSTRUCTION_SET))
        {
        	instSet = regionProps.getProperty(RegionTableProperties.INSTRUCTION_SET);
        }

        // if the instruction set is unknown, return false
        if (instSet == null)
        {
        	return false;
        }
        
        // get the instruction and return true if it is a breakpoint instruction
        ICodeMemoryAccess codeMemAccess = connection.getCodeMemoryAccess();

        if (instSet == ARMInstructionSets.ARM)
        {
            int inst = (int)codeMemAccess.readMemory32(execContext, address);
            // The mask is 0xFFF000F0, which keeps only the opcode bits, so a BKPT with any
            // immediate matches. For example, BKPT with immediate 0x1234 reads as 0xE1212374 and
            // masks to 0xE1200070.
            if ((inst & ARM_BP_MASK) == ARM_BP)
            {
                return true;
            }
        }
        else if (instSet == ARMInstructionSets.THUMB)
        {
            short inst = (short)codeMemAccess.readMemory16(execContext, address);
            // Both shorts widen to int with sign extension, and the constants are cast to short
            // the same way, so the compare still holds. For example, 0xBE12 and the mask become
            // 0xFFFFBE12 & 0xFFFFFF00 = 0xFFFFBE00, which equals THUMB_BP widened. Dropping the
            // short cast from either constant would make every Thumb BKPT fail to match.
            if ((inst & THUMB_BP_MASK) == THUMB_BP)
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Only the first four parameters, held in R0 to R3, can be located. Index 4 and above, or a
     * negative index, throws FeatureNotSupportedException.
     */
    @Override
    public long getFunctionParameter(IExecutionContext execContext, int parameterIndex)
        throws DebugException, FeatureNotSupportedException
    {
       IRegisterName registerName;

        // try and work out the location of the parameter
        switch (parameterIndex)
        {
        case 0:
            registerName = ARMRegisterNames.R0;
            break;
        case 1:
            registerName = ARMRegisterNames.R1;
            break;
        case 2:
            registerName = ARMRegisterNames.R2;
            break;
        case 3:
            registerName = ARMRegisterNames.R3;
            break;
        default:
            throw new FeatureNotSupportedException(Messages.UNABLE_TO_DETERMIN_PARAMETER_LOCATION.format(parameterIndex));
        }

        // return the value from the appropriate register
        return connection.getRegisterContext(execContext).findRegister(registerName).getValueAsLong(execContext);
    }

    @Override
    public List<IBreakpointOption<?>> listCommandLineOptions()
    {
        return Collections.emptyList();
    }

    @Override
    public ISemihostingSupport getSemihostingSupport() {
        return semihostingSupport;
    }
}
