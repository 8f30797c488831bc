package com.belbelio.debug.core.targetabstraction.arm;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.breakpoints.TemporaryBreakpointProperties;
import com.belbelio.debug.core.interfaces.ICancelChecker;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointProperties;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.FilterPriorities;
import com.belbelio.debug.core.interfaces.execution.ExecutionException;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFactory;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFilterResult;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatusFilter;
import com.belbelio.debug.core.interfaces.execution.IFunctionCall;
import com.belbelio.debug.core.interfaces.execution.OperationCancelledException;
import com.belbelio.debug.core.interfaces.execution.TimeOutException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.memory.IMemoryAreaTable;
import com.belbelio.debug.core.interfaces.memory.RegionTableProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv6M;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ArchitectureARMv7M;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.InstructionSetThumb;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.util.HexNumberHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Function call support for ARM.
 * <p>
 * Arguments are passed as per the Procedure Call Standard for the ARM Architecture (AAPCS).
 *  
 */
public class ARMFunctionCall implements IFunctionCall
{

	/**
	 * Debug log.
	 */
	private static final Log log = LogFactory.getLog(ARMFunctionCall.class);

	/**
	 * This connection object that owns this.
	 */
	private final IConnection connection;

	/**
	 * The argument registers for performing the function call.
	 */
	private IRegister[] argRegs;

	/**
	 * The parent ARM architecture abstraction implementation that owns this.
	 */
	private final ARMTargetAbstraction armTargetAbstraction;
	
	/**
	 * The breakpoint types that are valid for function calls. 
	 */
	private static final List<PropertyKey<IAddress>> BP_TYPES;

	/**
	 * Static initializer.
	 */
	static
	{
		BP_TYPES = new ArrayList<PropertyKey<IAddress>>();
		BP_TYPES.add(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS);
		BP_TYPES.add(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS);
	}			

	/**
	 * Constructor
	 * 
	 * @param connection the connection object for this function call
	 * @param armTargetAbstraction the parent architecture abstraction class
	 */
	public ARMFunctionCall(IConnection connection, ARMTargetAbstraction armTargetAbstraction)
	{
		this.connection = connection;
		this.armTargetAbstraction = armTargetAbstraction;
	}
	
	/*
	 * @see com.belbelio.debug.core.interfaces.execution.IFunctionCall#call(com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext, com.belbelio.debug.core.interfaces.addresses.IAddress, com.belbelio.debug.core.interfaces.addresses.IAddress, com.belbelio.debug.core.interfaces.symbols.ITypeSymbol, java.util.List, long)
	 */
	@Override
	public IExpressionValue call(IExecutionContext execContext, IAddress functionAddress, 
			IAddress platformData, ITypeSymbol returnType, List<IExpressionValue> parameters,
			long timeoutMs) throws TimeOutException, OperationCancelledException,
			ExecutionException, DebugException 
	{
		// This interface not yet supported
		return null;
	}

	/*
	 * @see com.belbelio.debug.core.interfaces.execution.IFunctionCall#call(com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext, com.belbelio.debug.core.interfaces.addresses.IAddress, com.belbelio.debug.core.interfaces.addresses.IAddress, java.util.List, long)
	 */
	@Override
	public long call(IExecutionContext execContext, IAddress functionAddress,
			IAddress platformData, List<Long> parameters, long timeoutMs, ICancelChecker cancelCheck) 
	throws TimeOutException, OperationCancelledException, ExecutionException, DebugException
	{
        IRegisterContext registerContext = connection.getRegisterContext(execContext);

	    // Load the platform data into R9
        if (platformData != null)
        {
	        IRegister r9Reg = registerContext.findRegister(ARMRegisterNames.R9);
	        r9Reg.setValueAsLong(execContext, platformData.getAddress());		       
        }

		IRegister spReg = registerContext.findRegister(ARMRegisterNames.SP);
        // Read before anything is pushed. Restoring this value in the finally block discards the
        // reserved slot and any stack arguments.
        long orgSPValue = spReg.getValueAsLong(execContext);
        
        // Create space on the stack for the return address
        long bogusReturnAddress = 123;
        // The pushed value only reserves a stack slot. Its contents are never read back.
        push(execContext, bogusReturnAddress);
        
        // Create a temporary breakpoint on the return address
        IAddress breakAddress = connection.getAddressFactory().createAddress(functionAddress.getAddressSpace(), spReg.getValueAsLong(execContext));
        IBreakpoint bp = connection.getBreakpointControl().createInstructionBreakpoint(execContext, breakAddress, null);

        // Store the current PC so it can be restored afterwards
        IRegister pcReg = registerContext.findRegister(ARMRegisterNames.PC);
        // PC, status and LR are all captured before the first of them is overwritten below.
        long orgPCValue = pcReg.getValueAsLong(execContext);

		// Determine whether the function is Thumb code
		boolean thumb = isThumb(functionAddress);
		
		IRegister lrReg = registerContext.findRegister(ARMRegisterNames.LR);
		
		// Checked again inside setupInitialExecRegs. Both checks must agree, or the register
		// written there differs from the one saved here.
		boolean isV6orV7 = isArchitectureV6orV7();
		IRegister statusReg;
		
		// Select the status register for the architecture
		if (isV6orV7)
		{
			statusReg = registerContext.findRegister(ARMRegisterNames.XPSR);
		}
		else
		{
			statusReg = registerContext.findRegister(ARMRegisterNames.CPSR);
		}
		
		// Saved before setupInitialExecRegs overwrites the status register and LR.
		long orgStatusValue = statusReg.getValueAsLong(execContext);
		long orgLRValue = lrReg.getValueAsLong(execContext);
		
		IRegister controlReg = null;
		long orgControlValue = 0;
		
		try
		{
			// setupInitialExecRegs also clears CONTROL on v6-M and v7-M, so it is saved first
			if (isV6orV7)
			{
				IRegister control = registerContext.findRegister(ARMRegisterNames.CONTROL);
				orgControlValue = control.getValueAsLong(execContext);
				controlReg = control;
			}
			
			// Set up parameters
			setParameters(execContext, parameters);
			
			// Write PC to point to the function
			pcReg.setValueAsLong(execContext, functionAddress.getAddress());
			
			// Setup the execution registers
			setupInitialExecRegs(execContext, thumb, breakAddress, lrReg, statusReg);
			
			// Create a filter to watch for the breakpoint being hit
			IExecutionStatusFilter stoppedFilter = new IExecutionStatusFilter()
			{
				@Override
				public ExecutionStatusFilterResult filterStatus(IExecutionStatus e) throws DebugException
				{
					IExecutionStatus status = e;
					// A stop is converted into a function-call status only when it is at bp and
					// not every stop breakpoint is temporary or a marker. Any other stop passes
					// through unchanged.
					if (e.isStoppedDueToBreakpoint())
					{
						List<IBreakpoint> breakpoints = e.getStopBreakpoints();

						// Only convert actual breakpoints into function call status
						if (isTemporaryBreakpoint(breakpoints) == false)
						{
							for (IBreakpoint stopBreakpoint : breakpoints)
							{
								if (stopBreakpoint.equals(bp))
								{
									// Create the function call status from the stop event
									status = ExecutionStatusFactory.createStoppedFunctionCallStatus(
											connection, e.getExecutionContext(), e.getStopAddress(), 
											e.getRegisterSetKeys());
								}
							}
						}
					}	
					return new ExecutionStatusFilterResult(status, false);
				}

				private boolean isTemporaryBreakpoint(List<IBreakpoint> breakpoints) throws PropertyException, DebugException
				{
	                for (IBreakpoint breakpoint : breakpoints)
	                {
	                	if (isTemporaryBreakpoint(breakpoint) == false)
	                	{
	                		// If we found a non-temporary breakpoint then,
	                		// we can treat this event as not being temporary
	                		return false;
	                	}
	                }
	                
					// All breakpoints were temporary
	                return true;
                }

				// A breakpoint counts as temporary if either the IS_TEMPORARY or the
				// MARKER_BREAKPOINT property is present and true.
				private boolean isTemporaryBreakpoint(IBreakpoint breakpoint) throws PropertyException, DebugException
                {
	                BreakpointProperties props = breakpoint.getBreakpointProperties();
	                if ((props.contains(TemporaryBreakpointProperties.IS_TEMPORARY) 
	                		&& props.getProperty(TemporaryBreakpointProperties.IS_TEMPORARY))
	                	|| (props.contains(BreakpointProperties.MARKER_BREAKPOINT) 
	                		&& props.getProperty(BreakpointProperties.MARKER_BREAKPOINT)))
	                {
		                return true;
					}
	                
	                return false;
                }
			};
	        // Add the filter to our active filter set
	        try
	        {
				// Targets that do not support stop filters still run the call. The stop then
				// arrives as an ordinary breakpoint status.
				connection.getRunControl().addStopFilter(stoppedFilter, 
	                                                 FilterPriorities.RUN_CONTROL_SUPPORT);
			}
	        catch (FeatureNotSupportedException e)
			{
				// Keep warning to a minimum
			}
			
			try
			{
				if (log.isDebugEnabled())
				{
					log.debug("About to execute target function at " + functionAddress + " return address " + breakAddress);
				}
				
				if (log.isTraceEnabled())
				{
					logRegisters(connection, execContext);
				}
				
				// This waits up to twice timeoutMs. A timeout is rethrown with a message naming
				// the function address.
				connection.getRunControl().runWithTimeout(execContext, cancelCheck, timeoutMs * 2);
			}
			catch (TimeOutException e)
			{
				throw new TimeOutException(Messages.TIMEOUT_OCCURED_EXE_FUNC.format(functionAddress), e);
			}
			finally
			{
				try
				{
					connection.getRunControl().removeStopFilter(stoppedFilter);
				}
				catch (FeatureNotSupportedException e)
				{
					// Keep warning to a minimum
				}
			}
			
			// Ensure we actually halted at the proper address
			if (pcReg.getValueAsLong(execContext) != breakAddress.getAddress())
			{
				throw new DebugException(Messages.UNEXPECTED_RETURN_ADDRESS.format(
						breakAddress, HexNumberHelper.longToHexString(pcReg.getValueAsLong(execContext))));
			}
			
			// Per the AAPCS, the result is returned in R0. It is read before the finally block
			// restores status, LR, PC and SP.
			return registerContext.findRegister(ARMRegisterNames.R0).getValueAsLong(execContext);
		}
		finally
		{
			// Restore the registers
			try
			{
				// Restore failures are logged and not rethrown, so the breakpoint is still deleted
				// and the result or the original exception still propagates.
				// CONTROL selects the stack pointer, so it is restored before SP
				if (controlReg != null)
				{
					controlReg.setValueAsLong(execContext, orgControlValue);
				}
				statusReg.setValueAsLong(execContext, orgStatusValue);
				lrReg.setValueAsLong(execContext, orgLRValue);
				pcReg.setValueAsLong(execContext, orgPCValue);
				spReg.setValueAsLong(execContext, orgSPValue);
			}
			catch (DebugException e)
			{
				log.error(e);
			}
		
			// Deleted only after the registers are restored, on both the normal and the
			// exceptional path.
			if (bp != null)
			{
				connection.getBreakpointControl().deleteBreakpoint(bp, execContext);
			}
		}
	}

	/**
	 * Log the contents of all registers to Debug Cores log stream.
	 * 
	 * @param connection the connection owning this object
	 * @param execContext the execution context
	 * 
	 * @throws RegisterException if a register is unreadable
	 * @throws DebugException for internal errors 
	 */
	private void logRegisters(IConnection connection, IExecutionContext execContext)
			throws RegisterException, DebugException
	{
		// Registers absent on this core are skipped by logRegister, so listing both XPSR and CPSR
		// is harmless.
		logRegister(connection, execContext, ARMRegisterNames.R0);
		logRegister(connection, execContext, ARMRegisterNames.R1);
		logRegister(connection, execContext, ARMRegisterNames.R2);
		logRegister(connection, execContext, ARMRegisterNames.R3);
		logRegister(connection, execContext, ARMRegisterNames.R4);
		logRegister(connection, execContext, ARMRegisterNames.R5);
		logRegister(connection, execContext, ARMRegisterNames.R6);
		logRegister(connection, execContext, ARMRegisterNames.R7);
		logRegister(connection, execContext, ARMRegisterNames.R8);
		logRegister(connection, execContext, ARMRegisterNames.R9);
		logRegister(connection, execContext, ARMRegisterNames.R10);
		logRegister(connection, execContext, ARMRegisterNames.R11);
		logRegister(connection, execContext, ARMRegisterNames.R12);
		logRegister(connection, execContext, ARMRegisterNames.SP);
		logRegister(connection, execContext, ARMRegisterNames.LR);
		logRegister(connection, execContext, ARMRegisterNames.PC);
		logRegister(connection, execContext, ARMRegisterNames.XPSR);
		logRegister(connection, execContext, ARMRegisterNames.CPSR);
	}

	/**
	 * Log a single register by name to Debug Cores log stream.
	 * 
	 * @param connection the connection owning this object
	 * @param execContext the execution context
	 * @param name the name of the register to be read and logged
	 * 
	 * @throws RegisterException if the register is unreadable
	 * @throws DebugException for internal errors 
	 */
	private void logRegister(IConnection connection, IExecutionContext execContext,
	        ARMRegisterNames name) throws RegisterException, DebugException
    {
		// A missing register is silently skipped. Any other read failure propagates and aborts the
		// logging.
		try
		{
			IRegister reg = connection.getRegisterContext(execContext).findRegister(name);
			log.trace("Register " + name + " = " + HexNumberHelper.longToHexString(reg.getValueAsLong(execContext)));
		}
		catch (RegisterNotFoundException e)
		{
			// Keep warning to a minimum
		}
    }

	/**
	 * Determine if we are a v6-M or v7-M architecture.
	 * 
	 * @return true if we are a v6-M or v7-M architecture system 
	 */
	private boolean isArchitectureV6orV7()
	{
		boolean isV6or7;

		// Any DebugException while reading target details is treated as "not v6-M/v7-M", which
		// selects the CPSR path.
		try
		{
			if (	   connection.getTargetDetails().getArchitecture() instanceof ArchitectureARMv7M 
				    || connection.getTargetDetails().getArchitecture() instanceof ArchitectureARMv6M)
			{
				isV6or7 = true;
			}
			else
			{
				isV6or7 = false;
			}
		}
		catch (DebugException e)
		{
			isV6or7 = false;
		}

		return isV6or7;
	}

	/**
	 * Determine if the processor should be executing in Thumb mode at the 
	 * given address, based on the region table entry at that address. 
	 * 
	 * @param breakAddress the address to determine the thumb / arm state for
	 * 
	 * @return true if the given address is thumb.
	 * @throws DebugException for unexpected errors.
	 * @throws PropertyException for invalid region table properties contained
	 */
	private boolean isThumb(IAddress breakAddress) throws DebugException, PropertyException
	{
		// Only the region table decides this. The result is false when there is no table, no entry
		// at the address, or a non-Thumb instruction set. Bit 0 of the address is not consulted.
		boolean isThumb = false;
		IMemoryAreaTable<RegionTableProperties> regionTable = connection.getMemoryContext().getRegionTable();
        if (regionTable != null)
        {
            RegionTableProperties properties = regionTable.find(breakAddress);
            if (properties != null)
            {
                IInstructionSet instructionSet = properties
                        .getProperty(RegionTableProperties.INSTRUCTION_SET);
                if(instructionSet instanceof InstructionSetThumb)
                {
                	isThumb = true;
                }
            }                
        }
		return isThumb;
	}

	/**
	 * Set up initial program status register (PSR) state for performing 
	 * the function call 
	 * 
	 * @param execContext the execution context
	 * @param isThumb true if thumb mode is requested
	 * @param breakAddress the return address for the function 
	 * @param lrReg the link register
	 * @param statusReg the register holding the ARM PSR
	 * 
	 * @throws RegisterException if the register cannot be read or written
	 * @throws DebugException for internal connection errors
	 */
	private void setupInitialExecRegs(IExecutionContext execContext, boolean isThumb,
            IAddress breakAddress, IRegister lrReg, IRegister statusReg) throws RegisterException, DebugException
	{
		if (isArchitectureV6orV7())
		{
		    // privileged and use MSP
	        IRegister control = connection.getRegisterContext(execContext).findRegister(ARMRegisterNames.CONTROL);
	        control.setValueAsLong(execContext, 0);

	        // ensure we are in thumb state
	        statusReg.setValueAsLong(execContext, 0x01000000);
		}
		else if (isThumb)
		{
		    // supervisor mode, IRQ and FIQ masked, Thumb state
	        statusReg.setValueAsLong(execContext, 0x000000F3);
		}
		else
		{
		    // supervisor mode, IRQ and FIQ masked, ARM state
	        statusReg.setValueAsLong(execContext, 0x000000D3);
		}
		
		// Bit 0 of LR selects the state on return. For example, a breakAddress of 0x20000FFC is
		// written as 0x20000FFD in Thumb state. This uses the state reported after the status
		// register write above.
		if(armTargetAbstraction.isInThumbState(execContext))
		{
			lrReg.setValueAsLong(execContext, breakAddress.addOffset(1).getAddress());
		}
		else
		{
			lrReg.setValueAsLong(execContext, breakAddress.getAddress());
		}
	}

	/**
	 * Maintain a cache of register objects to be used for setting up
	 * the register file for the function call.
	 * <p>
	 * This avoids looking up the argument registers again for each argument.
	 * 
	 * @param execContext the execution context
	 * 
	 * @throws DebugException for internal errors 
	 * @throws RegisterNotFoundException if any of the core argument registers were not found
	 */
	private void cacheRegisters(IExecutionContext execContext)
			throws DebugException, RegisterNotFoundException
	{
		// Looked up once on first use and reused for every later call on this object, whatever
		// execContext is passed.
		if (argRegs == null)
		{
			IRegisterContext registerContext = connection.getRegisterContext(execContext);
			argRegs = new IRegister[] 
			      { registerContext.findRegister(ARMRegisterNames.R0)
			      , registerContext.findRegister(ARMRegisterNames.R1)
			      , registerContext.findRegister(ARMRegisterNames.R2)
			      , registerContext.findRegister(ARMRegisterNames.R3)};
		}
	}

	/**
	 * Set function call parameters in the register file as per the AAPCS specification.
	 * 
	 * @param execContext the execution context
	 * @param parameters the list of parameter values
	 * 
	 * @throws RegisterException for register read / write errors 
	 * @throws DebugException for internal connection errors
	 * @throws RegisterNotFoundException if any of the core argument registers were not found
	 */
	private void setParameters(IExecutionContext execContext, List<Long> parameters) 
				throws RegisterException, DebugException
	{
		// A null list returns immediately. An empty list starts at index -1 and writes nothing.
		if (parameters != null)
		{
			// parameters are passed in R0..R3, and any additional parameters need to be pushed onto the stack.
			// Also they need to be pushed in reverse order, which is why we iterate through the list in reverse			
			int argNum = parameters.size() - 1; // iterate from last parameter to first
			while (argNum >= 0)
			{
				Long param = parameters.get(argNum);
				// Indices 0 to 3 map directly onto argRegs, so this bound must match that array's
				// length.
				if (argNum < 4)
				{
					// one of the first 4 args - register based
					cacheRegisters(execContext);
					argRegs[argNum].setValueAsLong(execContext, param);
				}
				else
				{
					// not one of the first four, push it onto the stack - AAPCS is descending
					push(execContext, param);
				}
				argNum--;
			}
		}
		else
		{
			// no parameters specified
			return;
		}
	}

	/**
	 * Push the given value onto the stack
	 * @param execContext the execution context
	 * @param param the parameter to be pushed 
	 * 
	 * @throws DebugException for errors reading or writing the stack
	 */
	protected void push(IExecutionContext execContext, Long param) throws DebugException
	{
		IRegister sp = connection.getRegisterContext(execContext).findRegister(ARMRegisterNames.SP);
		long stackAddress = sp.getValueAsLong(execContext);
		// A full-descending stack: SP is lowered by one 32-bit word before the write. For example,
		// SP 0x20001000 becomes 0x20000FFC, and the value is stored there.
		stackAddress -= 4;
		sp.setValueAsLong(execContext, stackAddress);
		// The stack write uses the current execution address space. This may differ from the
		// function address's space used for the breakpoint.
		IAddressSpace addressSpace = connection.getExecutionState().getExecutionAddressSpace(execContext);
		connection.getDataMemoryAccess().writeMemory32(execContext, connection.getAddressFactory().createAddress(addressSpace, stackAddress), 
				param);
	}
}
