package com.belbelio.debug.core.targetabstraction.oban.semihosting;

import com.belbelio.debug.core.engine.registers.RegisterWrapper;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.semihosting.ICommandCompletionHandler;
import com.belbelio.debug.core.interfaces.target.abstraction.oban.ObanRegisterNames;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Completion handler for ops trapped on a HLT. On completion only the PC moves, to the instruction
 * after the HLT.
 */
public class V8TrappedHltCompletionHandler implements ICommandCompletionHandler {

	private final IConnection connection;
	private final IAddress returnAddress;

	V8TrappedHltCompletionHandler(IConnection connection, IExecutionContext execContext, IAddress returnAddress)
			throws DebugException {
		this.connection = connection;
		this.returnAddress = returnAddress;
	}

	@Override
	public void completed(final IExecutionContext context) throws DebugException {
		// Nothing is restored while the connection is disconnecting.
		if (connection.isDisconnecting()) {
			return;
		}

		// The restore runs as an engine task on the connection.
		connection.execute(new IEngineTask<DebugException, Void>() {
			@Override
			public Void run() throws DebugException {
				restoreState(context, returnAddress);
				return null;
			}
		});
	}

	@Override
	public void cancelled(final IExecutionContext execContext) throws DebugException {
		returnToHlt(execContext);
	}

	@Override
	public IAddress terminated(final IExecutionContext execContext) throws DebugException {
		return returnToHlt(execContext);
	}

	/**
	 * The return address is the HLT address plus 4, so subtracting 4 puts the PC back on the HLT
	 * itself. This is used on both cancel and terminate.
	 */
	public IAddress returnToHlt(IExecutionContext execContext) throws DebugException {
		// return to the HLT instruction
		final IAddress stopAddress = returnAddress.addOffset(-4);
		connection.getExecutionState().setExecutionAddress(execContext, stopAddress);
		return stopAddress;
	}

	/**
	 * Restores the state after an OP. This means moving the PC to the next instruction.
	 * <p>
	 * This is done with no event
	 * </p>
	 * 
	 * @param execContext
	 *            the context to restore.
	 * @param executionAddress
	 *            the address where execution should be restarted following this op.
	 * @throws DebugException
	 */
	private void restoreState(IExecutionContext execContext, IAddress executionAddress) throws DebugException {
		IRegisterContext regContext = connection.getRegisterContext(execContext);
		/* Set the PC to the execution address. */
		final IRegister pc = regContext.findRegister(ObanRegisterNames.PC);
		try {
			// The flag keeps the PC write from raising a write event. It is removed in finally
			// even if the write throws.
			pc.getProperties().setProperty(RegisterWrapper.DONT_SEND_WRITE_EVENT, Boolean.TRUE);
			connection.getExecutionState().setExecutionAddress(execContext, returnAddress);
		} finally {
			pc.getProperties().removeProperty(RegisterWrapper.DONT_SEND_WRITE_EVENT);
		}
	}
}
