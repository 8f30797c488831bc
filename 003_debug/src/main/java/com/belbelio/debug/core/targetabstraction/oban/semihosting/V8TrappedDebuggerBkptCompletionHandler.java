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
import com.belbelio.debug.core.targetabstraction.oban.ObanTargetAbstraction;

/**
 * Completion handler for ops trapped at a vector-table entry. On completion it resumes at the
 * return address and restores the saved SPSR into CPSR.
 */
public class V8TrappedDebuggerBkptCompletionHandler implements ICommandCompletionHandler {

	private final IConnection connection;
	private final ObanTargetAbstraction targetAbstraction;
	private final IAddress returnAddress;
	private final long spsr;

	V8TrappedDebuggerBkptCompletionHandler(IConnection connection, ObanTargetAbstraction targetAbstraction,
			IExecutionContext execContext, IAddress returnAddress, long spsr) throws DebugException {
		this.connection = connection;
		this.targetAbstraction = targetAbstraction;
		this.returnAddress = returnAddress;
		this.spsr = spsr;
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
				restoreState(context, returnAddress, spsr);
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
	 * Cancellation and termination both rewind to four bytes before the return address and report
	 * that address.
	 */
	public IAddress returnToHlt(IExecutionContext execContext) throws DebugException {
        // return to the HLT instruction
		final IAddress stopAddress = returnAddress.addOffset(-4);
		connection.getExecutionState().setExecutionAddress(execContext, stopAddress);
		return stopAddress;
	}

    /**
	 * Restores the state after an OP. This means moving the PC to the next instruction and setting the CPSR.
	 * <p>
	 * Both these are done with no event
	 * </p>
	 * 
	 * @param execContext
	 *            the context to restore.
     * @param executionAddress the address where execution should be restarted following this op.
     * @param spsr the saved cpsr to be restored
     * @throws DebugException 
     */
    private void restoreState(IExecutionContext execContext, IAddress executionAddress, long spsr) throws DebugException {
    	IRegisterContext regContext = connection.getRegisterContext(execContext);
        /* Set the PC to the execution address. */
        final IRegister pc = regContext.findRegister(ObanRegisterNames.PC);
        try {
			// The flag suppresses the write event for the PC change. The finally block removes it
			// so later PC writes raise events again.
			pc.getProperties().setProperty(RegisterWrapper.DONT_SEND_WRITE_EVENT, Boolean.TRUE);
			connection.getExecutionState().setExecutionAddress(execContext, returnAddress);
        } finally {
        	pc.getProperties().removeProperty(RegisterWrapper.DONT_SEND_WRITE_EVENT);
        }

		// CPSR is written after the PC, also without an event, using the SPSR captured when the op
		// was decoded.
		IRegister cpsr = regContext.findRegister(ObanRegisterNames.CPSR);
		targetAbstraction.registerWriteWithNoEvent(cpsr, execContext, this.spsr);
    }
}
