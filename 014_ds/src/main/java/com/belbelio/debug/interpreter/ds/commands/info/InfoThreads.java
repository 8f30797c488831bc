package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextFilter;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the info threads command.
 *
 */
public class InfoThreads extends InfoExecutionContextsCommand {

	// Class members

	/** Should we display the core that the thread was operating on? */
	private boolean outputCores = false;
	
	/** Should we output the thread group ID? */
	private boolean outputTGID = false;
	
	/** Should we output the thread parent ID? */
	private boolean outputPPID = false;
	
	/** Should we output the threads operating system state? */
	private boolean outputOsState = false;
	

	
	// Public

	/**
	 * Create the info threads command.
	 * 
	 * @param pe the parsed command
	 * @param handle the internal handle to the command object
	 * 
	 */
	public InfoThreads(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	
	@Override
	public ICommandResult execute(IConnection connection, IExecutionContext targetThread, DSInternalState dsState)
			throws DSException {
		ICommandResult result = getCommandResult();
		// Once execution has finished no table is built, only this message.
		if (dsState.isExecutionFinished()) {
			result.addInfo(Messages.NO_THREADS_BECAUSE_FINISHED.format());
		}
		else {
			result = super.execute(connection, targetThread, dsState);
		}
		return result;
	}


	@Override
	protected IExecutionContextFilter getExecutionContextFilter(IExecutionContextControl tc) {
		return tc.getDefaultThreadFilter();
	}

	@Override
	protected String[] getTableHeaders(IConnection connection, List<IExecutionContext> perThreadArgs)
			throws DebugException {
		
		List<String> result = new ArrayList<String>();

		// If any of the threads have a thread group and parent IDs, all of them
		// should have the corresponding column. If any of them don't have a specific 
		// property - again fine.
		outputCores = hasStopModeContexts(connection);
		for (IExecutionContext perThreadArg : perThreadArgs) {
			ExecutionContextProperties contextProperties = perThreadArg.getContextProperties();
			// These flags are only ever switched on, never reset, so a column appears if any
			// thread has the property. Threads without it get a null cell from the matching
			// getter.
			outputOsState = outputOsState || contextProperties.hasOsExecContextState();
			outputPPID = outputPPID || contextProperties.hasParentIdentifier();
			outputTGID = outputTGID || contextProperties.hasThreadGroupIdentifier();
		}
		
		result.add(Messages.THREAD_NUMBER.getLocalisedValue());
		result.add(Messages.THREAD_ID.getLocalisedValue());
		if (outputTGID) {
			result.add(Messages.THREAD_GROUP_ID.getLocalisedValue());
		}
		if (outputPPID) {
			result.add(Messages.THREAD_PARENT_ID.getLocalisedValue());
		}
		result.add(Messages.NAME.getLocalisedValue());
		result.add(Messages.THREAD_KIND.getLocalisedValue());
		if (outputOsState) {
			result.add(Messages.THREAD_OS_STATE.getLocalisedValue());
		}
		if (outputCores) {
			result.add(Messages.CORE.getLocalisedValue());
		}
		result.add(Messages.THREAD_STATE.getLocalisedValue());
		result.add(Messages.WHERE.getLocalisedValue());
			
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Rows reuse the flags set in getTableHeaders, so headers must be computed first, and cells
	 * must be added in the same order and under the same conditions as the headers, or columns
	 * shift.
	 */
	@Override
	protected String[] getTableRow(IExecutionContext rowArg, IConnection connection,
			IExecutionContext _currentExecCont, DSInternalState _symbolState) throws DebugException {
		
		List<String> result = new ArrayList<String>();

		result.add(getNumber(rowArg, _currentExecCont, _symbolState));
		result.add(getIndentifier(rowArg));
		if (outputTGID) {
			result.add(getThreadGroupId(rowArg));
		}
		if (outputPPID) {
			result.add(getParentIdentifier(rowArg));
		}
		result.add(getName(rowArg));
		result.add(getKind(rowArg));
		if (outputOsState) {
			result.add(getOSState(rowArg));
		}
		if (outputCores) {
			result.add(getCore(connection, rowArg));
		}
		result.add(getState(rowArg, connection));
		result.add(getCurrentLocation(rowArg, connection, _symbolState));
		
		return result.toArray(new String[result.size()]);
	}

	// Private

	/* Get the core on which a thread is operating. */
	private String getCore(IConnection connection, IExecutionContext _process) throws DebugException {
		// A running thread reports no core.
		if (connection.isRunning(_process)) {
			return null;
		}
		
		String result = null;
		ExecutionContextProperties properties = _process.getContextProperties();
		// Only threads carrying an underlying execution context get a core, which is that
		// context's identifier.
		if (properties.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT)) {
			IExecutionContext ec = properties.getProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT);
			result = Long.toString(ec.getIdentifier());
		}

		return result;
	}

	/** Determine the id of the thread group that the thread belongs to. */
	private String getThreadGroupId(IExecutionContext context) throws DebugException {
		// Null when the thread has no thread group identifier.
		String result = null;
		ExecutionContextProperties properties = context.getContextProperties();
		if (properties.hasThreadGroupIdentifier()) {
			result = Long.toString(properties.getThreadGroupIdentifier());
		}
		return result;
	}

}
