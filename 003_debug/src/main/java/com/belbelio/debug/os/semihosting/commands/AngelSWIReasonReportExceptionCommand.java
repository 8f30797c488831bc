/*
 * Handles a target's exception report. A subclass reads the reason code; the application-exit code
 * ends the session and any other code becomes an error naming the exception. Both outcomes leave
 * execute by throwing, so this command never returns normally. In the server loop,
 * DeviceExecutionFinished stops the worker thread.
 */
package com.belbelio.debug.os.semihosting.commands;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.ExecutionException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.semihosting.DeviceExecutionFinished;
import com.belbelio.debug.os.semihosting.ISemihostingMarshaller;
import com.belbelio.debug.os.semihosting.SemihostingServer;
import com.belbelio.util.HexNumberHelper;

public abstract class AngelSWIReasonReportExceptionCommand extends AbstractSemihostingCommand {
	
	private static final Log log = LogFactory.getLog(AngelSWIReasonReportExceptionCommand.class);
	
	/**
	 * Reason codes this command can name; any other code is reported as unknown, in hex.
	 */
	private static final int ADP_STOPPED_OS_SPECIFIC = 0x00020029;
	private static final int ADP_STOPPED_DIVISION_BY_ZERO = 0x00020028;
	private static final int ADP_STOPPED_STACK_OVERFLOW = 0x00020027;
	private static final int ADP_STOPPED_INSER_INTERRUPTION = 0x00020025;
	private static final int ADP_STOPPED_INTERNAL_ERROR = 0x00020024;
	private static final int ADP_STOPPED_RUNTIME_ERROR_UNKNOWN = 0x00020023;
	private static final int ADP_STOPPED_STEP_COMPLETE = 0x00020022;
	private static final int ADP_STOPPED_WATCH_POINT = 0x00020021;
	private static final int ADP_STOPPED_BREAKPOINT = 0x00020020;
	private static final int ADP_STOPPED_FIQ = 0x00020007;
	private static final int ADP_STOPPED_IRQ = 0x00020006;
	private static final int ADP_STOPPED_ADDRESS_EXCEPTION = 0x00020005;
	private static final int ADP_STOPPED_DATA_ABORT = 0x00020004;
	private static final int ADP_STOPPED_PREFETCH_ABORT = 0x00020003;
	private static final int ADP_STOPPED_SI_FRWARE_INTERRUPT = 0x00020002;
	private static final int ADP_STOPPED_INDEFINED_INSTR = 0x00020001;
	private static final int ADP_STOPPED_BRANCH_THROUGH_ZERO = 0x00020000;
	private static final int ADP_STOPPED_APPLICATION_EXIT = 0x00020026;
	
	@Override
	public void execute(IExecutionContext execContext, ISemihostingMarshaller marshaller, SemihostingServer monitor) throws DebugException, DeviceExecutionFinished {
		log.debug("Semihosting AngelSWIReasonReportException execute");
		// How the code is read, from a register or from the parameter block, is left to the
		// subclass.
		long id = getId(execContext, marshaller);
		// Checked before the name lookup, so an application exit is never reported as a hardware
		// exception.
		if (id == ADP_STOPPED_APPLICATION_EXIT) {
			log.debug("ADP_STOPPED_APPLICATION_EXIT recived so signal that execution should be aborted");
			throw new DeviceExecutionFinished();
		} else {
			throw new ExecutionException(Messages.TARGET_HARDWARE_EXCEPTION.format(getTargetExceptionName(id)));
		}
	}

	/**
	 * Returns the reason code for this context, read with the given marshaller.
	 */
	protected abstract long getId(IExecutionContext execContext, ISemihostingMarshaller marshaller) throws DebugException;

	public AngelSWIReasonReportExceptionCommand(IConnection connection) {
		super(connection);
	}
	
	/**
	 * Maps a reason code to a fixed name by comparing it with each constant in turn, so 0x00020004
	 * yields "ADP_Stopped_DataAbort". A code that matches none is formatted by HexNumberHelper
	 * with a width argument of 8 and placed into the localised unknown-exception message.
	 */
	private String getTargetExceptionName(long id) {
		if (id == ADP_STOPPED_BRANCH_THROUGH_ZERO) {
			return "ADP_Stopped_BranchThroughZero";
		}else if (id == ADP_STOPPED_INDEFINED_INSTR) {
			return "ADP_Stopped_UndefinedInstr";
		}else if (id == ADP_STOPPED_SI_FRWARE_INTERRUPT) {
			return "ADP_Stopped_SIfrwareInterrupt";
		}else if (id == ADP_STOPPED_PREFETCH_ABORT) {
			return "ADP_Stopped_PrefetchAbort";
		}else if (id == ADP_STOPPED_DATA_ABORT) {
			return "ADP_Stopped_DataAbort";
		}else if (id == ADP_STOPPED_ADDRESS_EXCEPTION) {
			return "ADP_Stopped_AddressException";
		}else if (id == ADP_STOPPED_IRQ) {
			return "ADP_Stopped_IRQ";
		}else if (id == ADP_STOPPED_FIQ) {
			return "ADP_Stopped_FIQ";
		}else if (id == ADP_STOPPED_BREAKPOINT) {
			return "ADP_Stopped_BreakPoint";
		}else if (id == ADP_STOPPED_WATCH_POINT) {
			return "ADP_Stopped_WatchPoint";
		}else if (id == ADP_STOPPED_STEP_COMPLETE) {
			return "ADP_Stopped_StepComplete";
		}else if (id == ADP_STOPPED_RUNTIME_ERROR_UNKNOWN) {
			return "ADP_Stopped_RunTimeErrorUnknown";
		}else if (id == ADP_STOPPED_INTERNAL_ERROR) {
			return "ADP_Stopped_InternalError";
		}else if (id == ADP_STOPPED_INSER_INTERRUPTION) {
			return "ADP_Stopped_UserInterruption";
		}else if (id == ADP_STOPPED_APPLICATION_EXIT) {
			return "ADP_Stopped_ApplicationExit";
		}else if (id == ADP_STOPPED_STACK_OVERFLOW) {
			return "ADP_Stopped_StackOverflow";
		}else if (id == ADP_STOPPED_DIVISION_BY_ZERO) {
			return "ADP_Stopped_DivisionByZero";
		}else if (id == ADP_STOPPED_OS_SPECIFIC) {
			return "ADP_Stopped_OSSpecific";
		} else {
			return Messages.UNKNOWN_HARDWARE_EXCEPTION.format(HexNumberHelper.longToHexString(id, 8)).getLocalisedValue();
		}
	}
}
