package com.belbelio.debug.os.semihosting.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.ISemihostingMarshaller;
import com.belbelio.debug.os.semihosting.SemihostingServer;

/**
 * Handle check for an error code and return any error code passed based on the error value.
 *
 */
public class SysIsErrorCommand extends AbstractSemihostingCommand
{
	private static final Log log = LogFactory.getLog(SysIsErrorCommand.class);
	
	/**
	 * Constructor
	 * 
	 * @param connection Debug connection
	 */
	public SysIsErrorCommand(IConnection connection)
	{
		super(connection);
	}

	@Override
	public void execute(IExecutionContext execContext,
			ISemihostingMarshaller marshaller,
			SemihostingServer semihostingServer) throws DebugException
	{
		log.debug("Semihosting sysiserror execute");

		long code = 0;
		
		long[] parameters = marshaller.getParameters(execContext, 1);
		
		// A 32-bit -1 is matched whether the word arrives sign-extended or as 0xFFFFFFFF.
		long statusCode = parameters[0];

		// If the return code is -1 or 0xFFFF FFFF then it is an error
		if (statusCode == -1 || statusCode == 4294967295l) {
			code = 1;
		} else {
			code = 0;
		}
		
		// 1 means error, 0 means no error. Negative codes other than -1 count as no error.
		marshaller.setResult(execContext, code);
	}
}
