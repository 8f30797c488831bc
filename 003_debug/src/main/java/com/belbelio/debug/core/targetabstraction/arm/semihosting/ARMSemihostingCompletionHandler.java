package com.belbelio.debug.core.targetabstraction.arm.semihosting;

import com.belbelio.debug.core.engine.registers.RegisterWrapper;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.IResumer;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.semihosting.ICommandCompletionHandler;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.arm.ARMTargetAbstraction;

/**
 * Helper class to manage the state changes required when a semihosting command completes.
 */
public class ARMSemihostingCompletionHandler implements ICommandCompletionHandler
{
	private final IConnection connection;
	/**
	 * Captured at construction and used for every later restore, whatever the command changes in
	 * between.
	 */
	private boolean returnThumb;
	private long spsr;
	private final ARMTargetAbstraction targetAbstraction;
	private final IAddress returnAddress;
	
	/**
	 * Constructor.
	 * 
	 * @param connection the connection context.
	 * @param targetAbstraction the target abstraction.
	 * @param context the context.
	 * @param returnAddress the return address.
	 * @throws DebugException if the state can not be read.
	 */
	ARMSemihostingCompletionHandler(IConnection connection, ARMTargetAbstraction targetAbstraction, IExecutionContext context, IAddress returnAddress) throws DebugException
	{
		this.connection = connection;
		this.targetAbstraction = targetAbstraction;
		this.returnAddress = returnAddress;
		
		// The instruction set and saved SPSR are read now, while they still describe the state at
		// the SVC.
		this.returnThumb = targetAbstraction.isSVCInThumbState(context);
		this.spsr = targetAbstraction.getSpsrSvcRegister(context).getValueAsLong(context);
	}
	
	/**
	 * Restores the state on the engine thread, unless the connection is disconnecting, in which
	 * case the update is ignored.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void completed(final IExecutionContext context) throws DebugException
	{
		// Nothing is restored while the connection is disconnecting.
		if (connection.isDisconnecting())
		{
			return;
		}
		
		// The restore runs as an engine task rather than on the calling thread.
		connection.execute(new IEngineTask<DebugException, Void>()
		{
			
			@Override
			public Void run() throws DebugException
			{
				restoreState(context, returnAddress, spsr, returnThumb);
				
				return null;
			}
		});
	}
	
	@Override
	public void cancelled(IExecutionContext context) throws DebugException
	{
		// Unlike completion, the PC is put back on the SVC instruction itself rather than after
		// it.
		restoreState(context, getAddressOfSVC(returnAddress, returnThumb), spsr, returnThumb);
	}
	
	@Override
	public IAddress terminated(IExecutionContext context) throws DebugException
	{
		// The stop is reported at the SVC, and the same address is written to the PC.
		IAddress stopAddress = getAddressOfSVC(returnAddress, returnThumb);
		restoreState(context, stopAddress, spsr, returnThumb);
		
		return stopAddress;
	}
	
	/**
	 * Performs the necessary updates of the CPU's state that are necessary for continuing execution
	 * or that required to degrade the target gracefully when terminating.
	 * 
	 * @param context the context.
	 * @param executionAddress the address to update the target's PC to reference.
	 * @param spsr the stored SPSR value.
	 * @param returnThumb the flag indicating if the return should be to the Thumb state.
	 * @throws DebugException on error.
	 */
	private void restoreState(IExecutionContext context, IAddress executionAddress, long spsr, boolean returnThumb) throws DebugException
	{
		IResumer resumer = connection.getRunControl().getResumer();
		IRegisterContext registerContext = targetAbstraction.getConnection().getRegisterContext(context);

		// Restore PSR
		IRegister psr = targetAbstraction.getPsrRegister(context);
		// The PSR is written first, so the instruction-set choice made below wins over the T bit
		// held in the saved SPSR.
		targetAbstraction.registerWriteWithNoEvent(psr, context, spsr);
		
		// Set the execution address without sending a register write event for the PC.
		IRegister pc = registerContext.findRegister(ARMRegisterNames.PC);
		
		try
		{
			// The flag covers only this PC write. The finally block removes it even if the write
			// throws, so later PC writes still send events.
			pc.getProperties().setProperty(RegisterWrapper.DONT_SEND_WRITE_EVENT, Boolean.TRUE);
			connection.getExecutionState().setExecutionAddress(context, executionAddress);
		}
		finally
		{
			pc.getProperties().removeProperty(RegisterWrapper.DONT_SEND_WRITE_EVENT);
		}
		
		// Select the instruction set to return to.
		if (returnThumb)
		{
			targetAbstraction.setThumbState(context);
		}
		else
		{
			targetAbstraction.setARMState(context);
		}
		
		// The next resume of this context is not preceded by a step.
		resumer.setStepBeforeRunning(context, false);
	}
	
	/**
	 * This method is used to convert the return address to the address of the SVC instruction.
	 * 
	 * @param returnAddress the address of the instruction following the SVC
	 * @param returnThumb a flag indicating whether the SVC is Thumb or ARM.
	 * @return the address of the SVC instruction.
	 */
	private IAddress getAddressOfSVC(IAddress returnAddress, boolean returnThumb)
	{
		if (returnThumb)
		{
			// A Thumb SVC is 2 bytes and an ARM SVC is 4. For example, return address 0x8004 gives
			// 0x8002 in Thumb state and 0x8000 in ARM state.
			return returnAddress.addOffset(-2);
		}
		
		return returnAddress.addOffset(-4);
	}
}
