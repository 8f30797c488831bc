package com.belbelio.debug.core.targetabstraction.arm.semihosting;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingConstants;
import com.belbelio.debug.os.semihosting.commands.SemihostingCommandFactory;

/**
 * An extended version of the generic command factory that overrides specific ARM handlers.
 */
public class ARMSemihostingCommandFactory extends SemihostingCommandFactory
{
	/**
	 * Constructor.
	 * 
	 * @param connection the connection that 'owns' this command factory.
	 */
	public ARMSemihostingCommandFactory(IConnection connection)
	{
		super(connection);

		// Operation 0x18 is served by the ARM report-exception command. It is registered after the
		// base constructor runs.
		registerCommand(ISemihostingConstants.ANGEL_SWI_REASON_REPORT_EXCEPTION, new ARMReportExceptionCommand(connection));
	}
}
