package com.belbelio.debug.trace.commands;

import com.belbelio.debug.interpreter.ds.commands.external.IExternalDSCommandCallback;
import com.belbelio.debug.trace.interfaces.ITraceCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Just a group of commands, "trace".
 * <p>
 * Because CLI only accepts commands that have a callback, and "trace" is not a
 * command, so we create one so that we can get access to parsing and completion
 * from CLI.
 */
public class TraceGroup implements ITraceCommand {

	/**
	 * The single command word that the "trace" sub-commands are grouped under.
	 */
	private static String TRACE_GROUP_COMMAND = "trace";

	// ------------------------------------------------------------------------
	// IDSCommand
	// ------------------------------------------------------------------------

	@Override
	public String getHelpText() {
		// no specific help for this group - immediately help for sub-commands
		// is shown
		return null;
	}

	// ------------------------------------------------------------------------
	// IExternalDSCommand
	// ------------------------------------------------------------------------

	@Override
	public List<String> getFullySpecifiedCommand() {
		// The command path is the single word "trace".
		ArrayList<String> out = new ArrayList<String>();
		out.add(TRACE_GROUP_COMMAND);
		return out;
	}

	@Override
	public IExternalDSCommandCallback getCallback() {
		// No callback is given, because the group performs no action itself. It only makes "trace"
		// available to CLI parsing and completion.
		return null;
	}

}
