package com.belbelio.debug.core.targetabstraction.arm;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.IExecutionState;
import com.belbelio.debug.core.interfaces.memory.IMemoryAreaTable;
import com.belbelio.debug.core.interfaces.memory.RegionTableProperties;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.InstructionSetThumb;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.CachingExecutionState;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

/**
 * ARM specific execution state provider.
 * 
 */
public class ARMExecutionState extends CachingExecutionState implements IExecutionState
{
	/**
	 * Log stream.
	 */
	private static Log log = LogFactory.getLog(ARMExecutionState.class);

	/**
	 * The ARM specific architecture abstraction object that owns this object.
	 */
	private AbstractARMTarget armArchitectureAbstraction;
	
	/**
	 * Constructor
	 * 
	 * @param connection the connection object that owns this object
	 */
	public ARMExecutionState(IConnection connection)
	{
		super(connection);
	}

	/**
	 * Connect to the supplied architecture abstraction object.
	 * 
	 * @param architectureAbstraction
	 * 			the architecture abstraction object
	 * @throws DebugException
	 */
	public void connect(AbstractARMTarget architectureAbstraction) throws DebugException
	{
		super.connect(architectureAbstraction);
		// Stored only after the superclass connect returns without throwing. Until then the field
		// is null, and the address-space calls in this class would fail.
		armArchitectureAbstraction = architectureAbstraction;
	}

	/**
	 * Read execution address from target
	 * 
	 * @param execContext
	 * @return IAddress execution address
	 * @throws DebugException
	 */
	@Override
	protected IAddress getExecAddressFromTarget(IExecutionContext execContext) throws DebugException 
	{
		// A missing register table and a missing PC both raise the same CANT_READ_PC error, so
		// callers cannot tell them apart.
		if (connection.getRegisterTable() == null)
		{
			throw new RegisterException(Messages.CANT_READ_PC);
		}
		IRegister register = connection.getRegisterContext(execContext).findRegister(ARMRegisterNames.PC);
		if (register == null)
		{
			throw new RegisterException(Messages.CANT_READ_PC);
		}
		long value = register.getValueAsLong(execContext);
		// Bit 0 marks Thumb state, not part of the address; for example, a PC read as 0x8001
		// yields execution address 0x8000.
		value &= ~1L; // Clear the Thumb bit
		
		// The address space comes from the architecture abstraction, so it reflects any space set
		// earlier by setExecutionAddressOnTarget.
		IAddressSpace addressSpace = armArchitectureAbstraction.getAddressSpace(execContext);
		IAddress address = connection.getAddressFactory().createAddress(addressSpace, value);
		log.debug("Execution address: " + address.toString());
		return address;
	}

	/**
	 * Set register from given address on target.
	 * 
	 * @param execContext
	 * @param address
	 * @throws DebugException
	 * @throws RegisterException
	 */
	@Override
	public void setExecutionAddressOnTarget(IExecutionContext execContext, IAddress address)
			throws DebugException, RegisterException
	{
		log.debug("Setting execution address: " + address.toString()); //$NON-NLS-1$
		
		if (connection.getRegisterTable() == null)
		{
			throw new RegisterException(Messages.CANT_SET_EXEC_ADDR);
		}
		IRegister register = connection.getRegisterContext(execContext).findRegister(ARMRegisterNames.PC);
		if (register == null)
		{
			throw new RegisterException(Messages.CANT_SET_EXEC_ADDR);
		}
		
		IAddressSpace addressSpace = address.getAddressSpace();
		// Physical addresses are rejected before the thread's address space or PC is changed, so a
		// rejected call leaves the target untouched.
		if (addressSpace.isVirtual() == false)
		{
			throw new DebugException(Messages.PHYSICAL_ADDRESS_NOT_ALLOWED.format(address));
		}
		
		// Set the address space of the thread so that the read execution address will
		// be relative to this address space.
		armArchitectureAbstraction.setAddressSpace(execContext, addressSpace);
		
		// The address is written as given. Unlike the read path, no Thumb bit is cleared or set
		// here.
		register.setValueAsLong(execContext, address.getAddress());
	}

	/**
	 * Set the entry point. The Thumb bit is stripped from the address, and the
	 * Thumb state is taken from that bit or from the region table at the address.
	 * 
	 * @param execContext the execution context for thread that owns us
	 * @param entryAddress the address to set the execution address to
	 * @throws DebugException
	 */
	@Override
	public void setEntryPoint(IExecutionContext execContext, IAddress entryAddress) throws DebugException
	{
		log.debug("Setting entry point address: " + entryAddress.toString()); //$NON-NLS-1$
		
		// An odd entry address means Thumb. The bit is stripped, so 0x8101 becomes entry address
		// 0x8100 in Thumb state.
		boolean entryIsThumb = (entryAddress.getAddress() & 1) != 0;
		if (entryIsThumb)
		{
			entryAddress = entryAddress.addOffset(-1);
		}
        // The region table lookup uses the stripped address. It can only turn Thumb on, never
        // clear a Thumb bit taken from the address.
        IMemoryAreaTable<RegionTableProperties> regionTable = connection.getMemoryContext().getRegionTable();
        if (regionTable != null)
        {
            RegionTableProperties properties = regionTable.find(entryAddress);
            if (properties != null)
            {
                IInstructionSet instructionSet = properties
                        .getProperty(RegionTableProperties.INSTRUCTION_SET);
                if(instructionSet instanceof InstructionSetThumb)
                {
                	entryIsThumb = true;
                }
            }
        }
		// The entry state is set before the execution address, so both describe the same entry
		// when the PC is written.
		armArchitectureAbstraction.setEntryPointState(execContext, entryIsThumb);
		setExecutionAddress(execContext, entryAddress);
	}
}
