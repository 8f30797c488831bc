package com.belbelio.debug.core.interfaces.breakpoints;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.properties.SimpleProperties;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.Collection;

/**
 * Breakpoint conditions that can be requested of a breakpoint.
 * <p>
 * Not all conditions are required to be set for a particular breakpoint as the requirements
 * depend on the type of breakpoint and configured options.
 */
public class BreakpointConditions extends SimpleProperties
{

	/**
	 * Hardware execution breakpoint address
	 */
	public static final PropertyKey<IAddress> HARDWARE_EXECUTION_ADDRESS =
		new PropertyKey<>("hardwareExecutionAddress");
	/**
	 * Software execution breakpoint address
	 */
	public static final PropertyKey<IAddress> SOFTWARE_EXECUTION_ADDRESS =
		new PropertyKey<>("softwareExecutionAddress");
	/**
	 * Execution instruction set
	 */
	public static final PropertyKey<IInstructionSet> INSTRUCTION_SET =
		new PropertyKey<>("instructionSet");
	/**
	 * Data access address specification
	 * <p>
	 * The address at which a data access must occur in order to trigger a stop, together with
	 * {@link #DATA_LENGTH_BITS}.
	 * <p>
	 * Conflicts with {@link #DATA_READ_ADDRESS} and {@link #DATA_WRITE_ADDRESS} that must not be
	 * specified simultaneously.
	 */
	public static final PropertyKey<IAddress> DATA_ACCESS_ADDRESS =
		new PropertyKey<>("dataAccessAddress");

	/**
	 * Data read access address specification
	 * <p>
	 * Similar to {@link #DATA_ACCESS_ADDRESS}, but strictly restricted to read accesses.
	 * <p>
	 * Conflicts with {@link #DATA_ACCESS_ADDRESS} and {@link #DATA_WRITE_ADDRESS}.
	 */
	public static final PropertyKey<IAddress> DATA_READ_ADDRESS =
		new PropertyKey<>("dataReadAddress");

	/**
	 * Data write access address specification
	 * <p>
	 * Similar to {@link #DATA_ACCESS_ADDRESS}, but strictly restricted to write accesses.
	 * <p>
	 * Conflicts with {@link #DATA_ACCESS_ADDRESS} and {@link #DATA_READ_ADDRESS}.
	 */
	public static final PropertyKey<IAddress> DATA_WRITE_ADDRESS =
		new PropertyKey<>("dataWriteAddress");

	/**
	 * Register access specification
	 * <p>
	 * When this condition is set, the breakpoint will only stop execution when the given register
	 * is accessed.
	 */
	public static final PropertyKey<IRegister> REGISTER_ACCESS_REGISTER =
		new PropertyKey<>("registerAccessRegister");

	/**
	 * Register read access specification
	 * <p>
	 * Similar to {@link #REGISTER_ACCESS_REGISTER}, but restricted to read accesses.
	 */

	public static final PropertyKey<IRegister> REGISTER_READ_REGISTER =
		new PropertyKey<>("registerReadRegister");

	/**
	 * Register write access specification
	 * <p>
	 * Similar to {@link #REGISTER_ACCESS_REGISTER}, but restricted to write accesses.
	 */
	public static final PropertyKey<IRegister> REGISTER_WRITE_REGISTER =
		new PropertyKey<>("registerWriteRegister");

	/**
	 * The list of execution contexts constraining the breakpoint
	 */
	public static final PropertyKey<Collection<IExecutionContext>> EXEC_CONTEXTS =
		new PropertyKey<>("execContext");

	/**
	 * The number of data access bits constraining the breakpoint (incl.
	 * {@link #DATA_ACCESS_ADDRESS}, {@link #DATA_READ_ADDRESS}, {@link #DATA_WRITE_ADDRESS},
	 * {@link #REGISTER_ACCESS_REGISTER}, {@link #REGISTER_READ_REGISTER} and
	 * {@link #REGISTER_WRITE_REGISTER}).
	 */
	public static final PropertyKey<Long> DATA_LENGTH_BITS = new PropertyKey<>("dataLength");

	/**
	 * Stored as a Long, unlike VM_ID, which is an Integer; a set call must pass the matching boxed
	 * type.
	 */
	public static final PropertyKey<Long> CONTEXT_ID = new PropertyKey<>("contextID");

	public static final PropertyKey<Integer> VM_ID = new PropertyKey<>("VMID");


	/**
	 * Each has* check reports only whether its own key is present; it does not look at other keys,
	 * so conflicting data address keys are not detected here.
	 */
	public boolean hasDataLength()
	{
		return contains(DATA_LENGTH_BITS);
	}

	public boolean hasDataAccessAddress()
	{
		return contains(DATA_ACCESS_ADDRESS);
	}

	public boolean hasDataReadAddress()
	{
		return contains(DATA_READ_ADDRESS);
	}

	public boolean hasDataWriteAddress()
	{
		return contains(DATA_WRITE_ADDRESS);
	}

	public boolean hasExecutionContexts()
	{
		// The key's name string is singular, "execContext", though its value is a collection of
		// contexts.
		return contains(EXEC_CONTEXTS);
	}

	public boolean hasHardwareExecutionAddress()
	{
		return contains(HARDWARE_EXECUTION_ADDRESS);
	}

	public boolean hasInstructionSet()
	{
		return contains(INSTRUCTION_SET);
	}

	public boolean hasRegisterAccessRegister()
	{
		return contains(REGISTER_ACCESS_REGISTER);
	}

	public boolean hasRegisterReadRegister()
	{
		return contains(REGISTER_READ_REGISTER);
	}

	public boolean hasRegisterWriteRegister()
	{
		return contains(REGISTER_WRITE_REGISTER);
	}

	public boolean hasSoftwareExecutionAddress()
	{
		return contains(SOFTWARE_EXECUTION_ADDRESS);
	}
	
	public boolean hasContextID()
	{
		return contains(CONTEXT_ID);
	}
	
	public boolean hasVMID()
	{
		return contains(VM_ID);
	}

	/*
	 * Typed getters
	 */
	public Long getDataLength() throws PropertyException, DebugException
	{
		// The width is in bits, not bytes: a 4-byte word access is 32 and a halfword is 16.
		return getProperty(DATA_LENGTH_BITS);
	}

	public IAddress getDataAccessAddress() throws PropertyException, DebugException
	{
		// Reads only DATA_ACCESS_ADDRESS and does not fall back to the read or write address keys,
		// which are documented as exclusive with it.
		return getProperty(DATA_ACCESS_ADDRESS);
	}

	public IAddress getDataReadAddress() throws PropertyException, DebugException
	{
		return getProperty(DATA_READ_ADDRESS);
	}

	public IAddress getDataWriteAddress() throws PropertyException, DebugException
	{
		return getProperty(DATA_WRITE_ADDRESS);
	}

	public Collection<IExecutionContext> getExecutionContexts() throws PropertyException, DebugException
	{
		return getProperty(EXEC_CONTEXTS);
	}

	public IAddress getHardwareExecutionAddress() throws PropertyException, DebugException
	{
		// Hardware and software execution addresses are separate keys; neither getter falls back
		// to the other.
		return getProperty(HARDWARE_EXECUTION_ADDRESS);
	}

	public IInstructionSet getInstructionSet() throws PropertyException, DebugException
	{
		// The instruction set is held apart from the execution addresses; check hasInstructionSet
		// where it may be absent.
		return getProperty(INSTRUCTION_SET);
	}

	public IRegister getRegisterAccessRegister() throws PropertyException, DebugException
	{
		// Register conditions also take their access width from DATA_LENGTH_BITS, as that key's
		// documentation lists them.
		return getProperty(REGISTER_ACCESS_REGISTER);
	}

	public IRegister getRegisterReadRegister() throws PropertyException, DebugException
	{
		return getProperty(REGISTER_READ_REGISTER);
	}

	public IRegister getRegisterWriteRegister() throws PropertyException, DebugException
	{
		return getProperty(REGISTER_WRITE_REGISTER);
	}

	public IAddress getSoftwareExecutionAddress() throws PropertyException, DebugException
	{
		return getProperty(SOFTWARE_EXECUTION_ADDRESS);
	}
	
	public Long getContextID() throws PropertyException, DebugException
	{
		return getProperty(CONTEXT_ID);
	}
	
	/**
	 * Returns an Integer, not a Long like getContextID.
	 */
	public Integer getVMID() throws PropertyException, DebugException
	{
		return getProperty(VM_ID);
	}

	/*
	 * Typed setters
	 */
	public void setDataLength(Long value) throws PropertyException, DebugException
	{
		// Pass bits: watching an 8-byte value takes 64.
		setProperty(DATA_LENGTH_BITS, value);
	}

	public void setDataAccessAddress(IAddress value) throws PropertyException, DebugException
	{
		// Must not coexist with DATA_READ_ADDRESS or DATA_WRITE_ADDRESS, per the key
		// documentation.
		setProperty(DATA_ACCESS_ADDRESS, value);
	}

	public void setDataReadAddress(IAddress value) throws PropertyException, DebugException
	{
		setProperty(DATA_READ_ADDRESS, value);
	}

	public void setDataWriteAddress(IAddress value) throws PropertyException, DebugException
	{
		setProperty(DATA_WRITE_ADDRESS, value);
	}

	public void setExecutionContexts(Collection<IExecutionContext> value) throws PropertyException, DebugException
	{
		// Any collection type is accepted; it is stored under the single EXEC_CONTEXTS key.
		setProperty(EXEC_CONTEXTS, value);
	}

	public void setHardwareExecutionAddress(IAddress value) throws PropertyException, DebugException
	{
		setProperty(HARDWARE_EXECUTION_ADDRESS, value);
	}

	public void setInstructionSet(IInstructionSet value) throws PropertyException, DebugException
	{
		setProperty(INSTRUCTION_SET, value);
	}

	public void setRegisterAccessRegister(IRegister value) throws PropertyException, DebugException
	{
		setProperty(REGISTER_ACCESS_REGISTER, value);
	}

	public void setRegisterReadRegister(IRegister value) throws PropertyException, DebugException
	{
		setProperty(REGISTER_READ_REGISTER, value);
	}

	public void setRegisterWriteRegister(IRegister value) throws PropertyException, DebugException
	{
		setProperty(REGISTER_WRITE_REGISTER, value);
	}

	public void setSoftwareExecutionAddress(IAddress value) throws PropertyException, DebugException
	{
		setProperty(SOFTWARE_EXECUTION_ADDRESS, value);
	}
	
	public void setContextID(Long value) throws PropertyException, DebugException
	{
		setProperty(CONTEXT_ID , value);
	}
	
	public void setVMID(Integer value) throws PropertyException, DebugException
	{
		setProperty(VM_ID, value);
	}


}
