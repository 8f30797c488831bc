/*
 * Builds the AArch64 set of semihosting commands. It starts from the base factory's commands and
 * registers its own report-exception command, which takes its id from the first of two parameters
 * read by the marshaller.
 */
package com.belbelio.debug.core.targetabstraction.oban.semihosting;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingConstants;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.semihosting.ISemihostingMarshaller;
import com.belbelio.debug.os.semihosting.commands.AngelSWIReasonReportExceptionCommand;
import com.belbelio.debug.os.semihosting.commands.SemihostingCommandFactory;

/**
 * Used to create AArch64-specific semihosting commands.
 */
public class AArch64CommandFactory extends SemihostingCommandFactory {
	public AArch64CommandFactory(IConnection connection) {
		super(connection);

		// On AArch64 the exception id is taken from the first of two parameters
		AngelSWIReasonReportExceptionCommand exceptionCommand = new AngelSWIReasonReportExceptionCommand(connection) {
			@Override
			protected long getId(final IExecutionContext execContext, final ISemihostingMarshaller marshaller)
					throws DebugException {
				// Two parameters are requested from the marshaller, and only params[0] becomes the
				// exception id.
				long[] params = marshaller.getParameters(execContext, 2);
				return params[0];
			}
		};
		// This runs after super(connection), so the base constructor has finished before this
		// command is registered under the report-exception reason.
		registerCommand(ISemihostingConstants.ANGEL_SWI_REASON_REPORT_EXCEPTION, exceptionCommand);
	}
}
