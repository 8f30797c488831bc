package com.belbelio.debug.core.targetabstraction.arm.semihosting;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.semihosting.ISemihostingMarshaller;
import com.belbelio.debug.os.semihosting.commands.AngelSWIReasonReportExceptionCommand;

/**
 * An extended version of the generic ReportException command to manage the ARM specific ID needed for
 * the integer parameter to the Halt_Reason command.
 */
public class ARMReportExceptionCommand extends AngelSWIReasonReportExceptionCommand
{
	
	/**
	 * Constructor.
	 * 
	 * @param connection the connection class, used for accessing contexts and the
	 * running state.
	 */
	public ARMReportExceptionCommand(IConnection connection)
	{
		super(connection);
	}

	/**
	 * Takes the ID directly from the command parameter, without any translation.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected long getId(IExecutionContext context, ISemihostingMarshaller marshall) throws DebugException
	{
		// The parameter value is returned unchanged as the exception ID, with no lookup applied.
		return marshall.getParameter(context);
	}
}
