package com.belbelio.debug.os.semihosting;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.ICancelChecker;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.NonLazyAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.ApplicationExitValueEvent;
import com.belbelio.debug.core.interfaces.execution.ExecutionException;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFactory;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFilterResult;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.execution.IResumer;
import com.belbelio.debug.core.interfaces.semihosting.ICommandCompletionHandler;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingHeapInfo;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingServerInfo;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.commands.CommandHandler;
import com.belbelio.debug.os.semihosting.commands.ISemihostingCommand;
import com.belbelio.util.HexNumberHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Filters execution statuses: when a stop is a semihosting trap, it runs the requested command and
 * replaces the status with one describing where the target ended up.
 */
public class SemihostingFilter implements ISemihostingFilter {
	private static final Log log = LogFactory.getLog(SemihostingFilter.class);	
	private static final ICancelChecker NULL_CHECKER = new NullCancelChecker();
	private IConnection connection;
	private final Set<IAddress> semihostingTrapAddresses;
	private boolean suppressProcessing;
	private ISemihostingSupport support;
	private SemihostingServer semihostingServer;

	public SemihostingFilter(IConnection connection, ISemihostingSupport support, Set<IAddress> semihostingTrapAddresses) {
		this.connection = connection;
		this.semihostingTrapAddresses = semihostingTrapAddresses;
		this.semihostingServer = new SemihostingServer(connection);
		this.support = support;
	}

	/**
	 * Initialiser.
	 * 
	 * @throws DebugException
	 *             If the initialisation fails.
	 */
	@Override
	public void init() throws DebugException {
		this.semihostingServer.init();
	}

	/**
	 * shutdown.
	 */
	@Override
	public void shutdown() {
		this.semihostingServer.shutdown();
	}

	@Override
	public void cancelOutstandingCommands() {
		this.semihostingServer.cancelOutstandingCommands();
	}
	
	/**
	 * Executes the semihosting operation described by the given info and returns a suitable
	 * stopped status: an application stopped status if the device finished execution, a
	 * breakpoint status if breakpoints are set at the return address, or null otherwise.
	 * 
	 * @param originalEvent the event being filtered
	 * @return the resulting status, or null if none was generated.
	 * @throws DebugException
	 */
	private IExecutionStatus handleStoppedEvent(IExecutionContext execContext,
			IAddress currentAddress, IExecutionStatus originalEvent, ISemihostingReturnInfo info)
			throws DebugException {
		// Returns null when disconnecting, or when the command completed and no enabled breakpoint
		// sits at the return address.
		try {
			IExecutionStatus execStatus = null; // Our return value
			IAddress returnAddress;

			// If we are already disconnecting, do nothing.
			if (connection.isDisconnecting()) { return execStatus; }

			returnAddress = info.getReturnAddress();
			ICommandCompletionHandler completionHandler = info.getCompletionHandler();

			try {

				executeCommand(execContext,info);

			} catch (DeviceExecutionFinished def) {
				// Device has ended execution set debug application suspended
				IAddress stopAddress = completionHandler.terminated(execContext);
				// The target must stay stopped once the device has finished, so any pending resume
				// for this context is cancelled.
				IResumer resumer = connection.getRunControl().getResumer();
				resumer.cancelPendingOperation(execContext); 
				/* Abort the current async execution operation */
					
				// Do not resume

				// Send the ApplicationExitValueEvent and return a
				// stopped application status to the clients
				connection.getEventSource().sendEvent(
						new ApplicationExitValueEvent(connection, execContext, 0L, 0L));

				execStatus = ExecutionStatusFactory.createStoppedApplicationStatus(connection,
						execContext, new NonLazyAddress(stopAddress), originalEvent
								.getRegisterSetKeys());

			}

			/*
			 * If we have not already generated an execution status, maybe a breakpoint was set at
			 * the return address of the semi-hosting operation. We check this now and, if we find
			 * breakpoints set, package them into a status.
			 */
			if (execStatus == null) {
				// Only reached when the command did not end the device, so stopping here depends
				// on breakpoints at the return address.
				List<IBreakpoint> breakpoints = breakpointsAtAddress(returnAddress);

				if (!breakpoints.isEmpty()) {
					execStatus = ExecutionStatusFactory.createStoppedBreakpointStatus(connection,
							execContext, new NonLazyAddress(returnAddress), breakpoints, originalEvent
									.getRegisterSetKeys());
				}
			}

			return execStatus;

		} catch (IOException e) {
			// IOException becomes an ExecutionException. DebugException passes through unchanged.
			throw new ExecutionException(Messages.IO_SEMIHOSTING_PROBLEM, e);
		}
	}

	/**
	 * Executes the semihosting command described by the given info, either directly or by
	 * queuing it on the semihosting server.
	 * 
	 * @throws DeviceExecutionFinished
	 * @throws IOException
	 * @throws DebugException
	 */
	public void executeCommand(IExecutionContext execContext, ISemihostingReturnInfo info) throws DeviceExecutionFinished, IOException, DebugException {
		ICommandCompletionHandler completionHandler = info.getCompletionHandler();
		ISemihostingMarshaller marshaller = info.getMarshaller();
		// Throws SEMIHOSTING_DISABLED when there is no connection.
		if (connection == null) {
			throw new DebugException(com.belbelio.debug.core.targetabstraction.Messages.SEMIHOSTING_DISABLED);
		}
		ISemihostingCommand cmd = info.getCommand();
		if (cmd != null) {
			if (log.isDebugEnabled()) {
				log.debug("About to execute semihosting command: " + cmd.getClass());
			}

			CommandHandler handler = new CommandHandler(execContext, cmd, completionHandler, marshaller, semihostingServer);
			// Asynchronous commands are queued on the server only while run control is not
			// waiting. Otherwise every command runs on this thread.
			if (cmd.isAsynchronous() && connection.getRunControl().isWaiting() == false) {
				semihostingServer.pushCommand(handler);
			} else {
				/* Execute command synchronously */
				handler.execute(NULL_CHECKER);
			}
		} else {
			// Unknown operation: log it and complete
			String commandNumber = HexNumberHelper.longToHexString(info.getOpNumber());
			// An unknown operation number is logged in hex and still completed, so the operation
			// is not left pending.
			log.warn(com.belbelio.debug.core.targetabstraction.Messages.UNKNOWN_SEMIHOSTING_OPERATION.format(commandNumber));
			completionHandler.completed(execContext);		
		}
	}



	/**
	 * Statuses without a stop address skip semihosting detection but still go through the
	 * suspended check below. The result is marked suppressed only in the running case.
	 */
	@Override
	public ExecutionStatusFilterResult filterStatus(IExecutionStatus event) throws DebugException {
		boolean suppress = false;
		IExecutionStatus result;
		try {
			result = event;
			IExecutionContext execContext = event.getExecutionContext();

			if (event.getStopAddress() != null) {
				IAddress stopAddress = event.getStopAddress().getAddress();

				/* see if there is a semihosting operation available */		
				ISemihostingReturnInfo info = support.getOperationInfo(execContext,event, semihostingTrapAddresses);
				if (info.isSemihostingOperation()) {
					// While processing is suppressed, the trap is not executed. The pending resume
					// is cancelled and a plain stopped status at the current execution address is
					// returned unsuppressed.
					if (suppressProcessing) {
						connection.getRunControl().getResumer().cancelPendingOperation(execContext);
						
						return new ExecutionStatusFilterResult(ExecutionStatusFactory
								.createStoppedStatus(event.getConnection(), execContext,
										new NonLazyAddress(connection.getExecutionState()
												.getExecutionAddress(execContext)), event
												.getRegisterSetKeys()), false);
					}

					// detected a Semihosting operation, process it
					result = handleStoppedEvent(execContext, stopAddress, event, info);
				} 
			}

			// A suspended context takes precedence over any status built above. It is reported as
			// a semihosting stop at the original stop address.
			if (connection.isSuspended(execContext)) {
				result =  ExecutionStatusFactory.createStoppedSemiHostingStatus(connection,execContext, event.getStopAddress(), event.getRegisterSetKeys());
			} else if (result == null) {
				/* Context is not suspended so generate an execution stopped status */
				result = ExecutionStatusFactory.createStoppedStatus(connection, execContext,
						new NonLazyAddress(connection.getExecutionState().getExecutionAddress(execContext)), event
								.getRegisterSetKeys());
				// The target is not suspended and nothing else was produced, so this stopped
				// status is returned marked suppressed.
				suppress = true;	
			}

		} catch (DebugException de) {
			// Every DebugException, including the ExecutionException wrapping an I/O failure, is
			// rewrapped with SEMI_HOSTING_INFO_ERROR.
			throw new DebugException(Messages.SEMI_HOSTING_INFO_ERROR, de);
		}
		event = result;
		return new ExecutionStatusFilterResult(event, suppress);
	}
	@Override
	public List<ISemihostingClientInfo> getSemihostingClientInfos() throws DebugException {
		return semihostingServer.getSemihostingClientInfos();
	}
	@Override
	public ISemihostingServerInfo getSemihostingServerInfo() throws DebugException {
		return semihostingServer.getSemihostingServerInfo();
	}
	@Override
	public ISemihostingHeapInfo getSemihostingHeapInfo() {
		return semihostingServer.getSemihostingHeapInfo();
	}

	@Override
	public void suppressSemihostingCommandProcessing(boolean suppress) {
		// Read on each filterStatus call, so a change takes effect at the next stop.
		suppressProcessing = suppress;	
	}

	/**
	 * Check if a breakpoint is set at the given address.
	 * 
	 * @param address The Address to lookup.
	 * @return All Breakpoints at the supplied address, or an empty list if none.
	 * @throws DebugException 
	 * @throws FeatureNotSupportedException 
	 */
	private List<IBreakpoint> breakpointsAtAddress(IAddress address)
			throws FeatureNotSupportedException, DebugException {
		List<IBreakpoint> breakpoints = new ArrayList<IBreakpoint>();

		// Disabled breakpoints are skipped. A breakpoint with neither execution-address condition
		// never matches.
		for (IBreakpoint breakpoint : connection.getBreakpointControl().listBreakpoints()) {
			if (!breakpoint.isEnabled()) {
				continue;
			}

			// Get the address for the breakpoint. Prefer Hardware execution if it is available.
			IBreakpointCondition<IAddress> condition = breakpoint
					.findSelectedCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS);
			if (condition == null) {
				condition = breakpoint
						.findSelectedCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS);
			}

			if (condition != null) {
				IAddress breakAddress = condition.getValue();

				// Mark this breakpoint as involved if the address matches the one we specified.
				if (address.equals(breakAddress) && !breakpoints.contains(breakpoint)) {
					breakpoints.add(breakpoint);
				}
			}
		}

		return breakpoints;
	}
	
	/**
	 * Stateless, so one shared instance serves every synchronous command.
	 */
	private static class NullCancelChecker implements ICancelChecker {
		@Override
		public boolean isCanceled() {
			return false;
		}
	}	
}
