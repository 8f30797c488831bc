package com.belbelio.debug.os.semihosting.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.ISemihostingMarshaller;
import com.belbelio.debug.os.semihosting.SemihostingServer;

/**
 * Handle returning the time in centiseconds since some arbitrary point in the
 * program's execution
 *
 */
public class SysClockCommand extends AbstractSemihostingCommand
{
	private static final Log log = LogFactory.getLog(SysClockCommand.class);
	
	/**
	 * Time at which this command was created, used to calculate the elapsed
	 * time.
	 */
	private final long startExecTime;
	
	/**
	 * Constructor
	 * 
	 * @param connection Debug connection
	 */
	public SysClockCommand(IConnection connection)
	{
		super(connection);
		// Captured once at construction, so every SYS_CLOCK result is measured from when this
		// command object was created, not from target start.
		startExecTime = getCurrentTimeCenti();
	}

	@Override
	public void execute(IExecutionContext execContext,
			ISemihostingMarshaller marshaller,
			SemihostingServer semihostingServer) throws DebugException
	{
		log.debug("Semihosting sysclock execute");
		
		long time = getCurrentTimeCenti() - startExecTime;
		
		log.debug("Semihosting sysclock return time : " + time);

		marshaller.setResult(execContext, time);
	}
	
	/**
	 * Get the current time in centiseconds 
	 * 
	 * @return current time
	 */
	private long getCurrentTimeCenti() {
		// The cast truncates toward zero: 12345 ms gives 1234 centiseconds.
		return (long) (System.currentTimeMillis() * 0.1);
	}
}
