/*
 * Reports the semihosting state of a debug connection as one block of text. validate turns the
 * parameter words (server, clients, heap, stack, all, matched ignoring case) into the show flags,
 * or turns every section on when no parameter is given. execute reads those flags, so validate has
 * to run first on the same instance. execute fetches the semihosting info once and stops early if
 * it is unsupported, fails or is inactive. Otherwise it appends the chosen sections in a fixed
 * order: implementation string, heap, stack, server port, then the stdin, stdout and stderr
 * clients, with blank lines between them.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingHeapInfo;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingInfo;
import com.belbelio.debug.core.interfaces.semihosting.SemihostingClientType;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.util.Platform;

import java.util.List;

/**
 * Command to print information about semihosting.
 */
public class InfoSemihosting extends AbstractDSCommand {

	private boolean showServerInfo = false;
	private boolean showClientInfos = false;
	/**
	 * These flags default to false and validate only ever sets them to true, so each requested
	 * section stays on for the life of the instance.
	 */
	private boolean showHeapInfo;
	private boolean showStackInfo;
	/**
	 * Only the "all" parameter or an empty parameter list turns this flag on; it controls the
	 * implementation-string section.
	 */
	private boolean showBpInfo;
	
	private static String PARAM_SERVER = "server", PARAM_CLIENTS = "clients", PARAM_ALL = "all", PARAM_HEAP = "heap", PARAM_STACK = "stack";

	public InfoSemihosting( ParsedCommand pe, ICommandHandle handle ) {
		super( pe, handle );
	}
	
	/**
	 * Maps a client's type to one localised line ending in the platform line separator, and only
	 * socket clients include their port. Any type value outside FILE, SOCKET and OTHER throws a
	 * DebugException, which propagates out of execute.
	 */
	private String createConnectedClientsString(ISemihostingClientInfo ci) throws DebugException
	{
		switch ( ci.getType() ) {
			case FILE:
				return ( Messages.SEMIHOSTING_CONNECTED_TO_FILE.getLocalisedValue() + Platform.LS );
			case SOCKET:
				return ( Messages.SEMIHOSTING_CONNECTED_TO_SOCKET.getLocalisedValue( String.valueOf(ci.getPort()) )
					+ Platform.LS );
			case OTHER:
				return ( Messages.SEMIHOSTING_CONNECTED_TO_CONSOLE.getLocalisedValue() + Platform.LS );
			default:
				throw new DebugException( Messages.UNKNOWN_SEMIHOSTING_CLIENT_TYPE );
		}
	}

	@Override
	/**
	 * Prints the semihosting implementation string, heap and stack information, the server port
	 * and the clients connected to stdin, stdout and stderr, as selected by the parameters.
	 */
	public ICommandResult execute( IConnection context, IExecutionContext executionContext, DSInternalState additionalState ) throws DebugException {
		ICommandResult info = getCommandResult();
		ISemihostingInfo semihostingInfo = null;
		try {
			// Failures here are added to the result as errors rather than thrown, and an
			// unsupported feature gets its own message.
			semihostingInfo = context.getSemihostingInfo();
		} catch ( FeatureNotSupportedException e ) {
			info.addError( new DSException( Messages.SEMIHOSTING_NOT_SUPPORTED.format() ) );
			return info;
		} catch ( DebugException e ) {
			info.addError( new DSException( Messages.ERROR_SEMIHOSTING_INFO.format() ) );
			return info;
		}
		// An inactive session yields only this notice, whatever sections were requested.
		if ( !semihostingInfo.isSemihostingActive() ) {
			info.addInfo( Messages.SEMIHOSTING_IS_NOT_ACTIVE.format() );
			return info;
		}
		// The counts choose the heading for each stream. For example, with two clients, one
		// connected to output and both connected to error, stdoutCount is 1 and stderrCount is 2,
		// while stdinCount is 0, so stdin prints its not-connected message.
		int stdinCount = 0;
		int stdoutCount = 0;
		int stderrCount = 0;
		for ( ISemihostingClientInfo ci : semihostingInfo.getSemihostingClientInfos() ) {
			if ( ci.isInputConnected() ) {
				stdinCount++;
			}
			if ( ci.isOutputConnected() ) {
				stdoutCount++;
			}
			if ( ci.isErrorConnected() ) {
				stderrCount++;
			}
		}
		StringBuilder sb = new StringBuilder();
		if ( showBpInfo ) {
			IFormattedMessage implementationString = semihostingInfo.getSemihostingImplementationString();
			// A null or empty implementation string is skipped; otherwise the two separators leave
			// a blank line after it.
			if ( implementationString != null && implementationString.getLocalisedValue().length() > 0 ) {
				sb.append( implementationString.getLocalisedValue() );
				sb.append( Platform.LS );
				sb.append( Platform.LS );
			}
		}
		if ( showHeapInfo ) {
			ISemihostingHeapInfo heap = semihostingInfo.getSemihostingHeapInfo();
			String unavailable = Messages.SEMIHOSTING_INFO_UNKNOWN.getLocalisedValue();
			// A null base or limit is replaced by the localised unknown text, so a partly known
			// heap still prints.
			sb.append( Messages.SEMIHOSTING_HEAP_INFO.getLocalisedValue( ( heap.getHeapBase() == null ) ?
			                                     unavailable : heap.getHeapBase(), ( heap.getHeapLimit() == null ) ? unavailable
			: heap.getHeapLimit() ) );
			sb.append( Platform.LS );
		}
		// A blank line is added only when a later section will print; the non-short-circuit | on
		// booleans gives the same result as ||.
		if ( showHeapInfo && ( showStackInfo | showServerInfo | showClientInfos ) ) {
			sb.append( Platform.LS );
		}
		if ( showStackInfo ) {
			// Stack bounds come from the same heap-info object as the heap section.
			ISemihostingHeapInfo heap = semihostingInfo.getSemihostingHeapInfo();
			String unavailable = Messages.SEMIHOSTING_INFO_UNKNOWN.getLocalisedValue();
			sb.append( Messages.SEMIHOSTING_STACK_INFO.getLocalisedValue( ( heap.getStackBase() == null ) ?
			                                       unavailable : heap.getStackBase(), ( heap.getStackLimit() == null )?
			                                                                          unavailable :
			heap.getStackLimit() ) );
			sb.append( Platform.LS );
		}
		// Because | binds tighter than &&, this reads as showStackInfo && (showServerInfo ||
		// showClientInfos).
		if ( ( showStackInfo ) && ( showServerInfo ) | ( showClientInfos ) ) {
			sb.append( Platform.LS );
		}
		if ( showServerInfo ) {
			sb.append( Messages.SEMIHOSTING_SERVER_LISTENING.getLocalisedValue( String.valueOf( semihostingInfo
			.getSemihostingServerInfo().getPort() ) )
			+ Platform.LS );
		}
		if ( ( showServerInfo ) && ( showClientInfos ) ) {
			sb.append( Platform.LS );
		}
		// Each stream block prints a heading, then walks the client list again and adds one line
		// per client connected to that stream. A client connected to several streams is listed
		// under each of them.
		if ( showClientInfos ) {
			if ( stdinCount > 0 ) {
				sb.append( Messages.SEMIHOSTING_STDIN_CONNECTED.getLocalisedValue()
				+ Platform.LS );
				for ( ISemihostingClientInfo ci : semihostingInfo.getSemihostingClientInfos() ) {
					if ( ci.isInputConnected() ) {
						sb.append( createConnectedClientsString( ci ) );
					}
				}
			} else {
				sb.append( Messages.SEMIHOSTING_STDIN_NOT_CONNECTED.getLocalisedValue()
				+ Platform.LS );
			}
			sb.append( Platform.LS );
			if ( stdoutCount > 0 ) {
				sb.append( Messages.SEMIHOSTING_STDOUT_CONNECTED.getLocalisedValue()
				+ Platform.LS );
				for ( ISemihostingClientInfo ci : semihostingInfo.getSemihostingClientInfos() ) {
					if ( ci.isOutputConnected() ) {
						sb.append( createConnectedClientsString( ci ) );
					}
				}
			} else {
				sb.append( Messages.SEMIHOSTING_STDOUT_NOT_CONNECTED.getLocalisedValue()
				+ Platform.LS );
			}
			sb.append( Platform.LS );
			
			if ( stderrCount > 0 ) {
				sb.append( Messages.SEMIHOSTING_STDERR_CONNECTED.getLocalisedValue()
				+ Platform.LS );
				for ( ISemihostingClientInfo ci : semihostingInfo.getSemihostingClientInfos() ) {
					if ( ci.isErrorConnected() ) {
						sb.append( createConnectedClientsString( ci ) );
					}
				}
			} else {
				sb.append( Messages.SEMIHOSTING_STDERR_NOT_CONNECTED.getLocalisedValue()
				+ Platform.LS );
			}
		}
		// The parts are already localised, so the whole text is wrapped as one unlocalised
		// message.
		info.addInfo( new UnlocalisedMessage( sb.toString() ) );
		return info;
	}

	@Override
	public void validate(IConnection context) throws DSException {
		// Parameters add up: "heap stack" sets two flags, and a repeated word does no harm. An
		// unknown word throws an error naming it.
		List<Parameter> params = this.getParameters();
		if ( !(params.isEmpty()) ) {
			for ( Parameter param : params ) {
				if ( PARAM_CLIENTS.equalsIgnoreCase( param.getValue() ) ) {
					showClientInfos = true;					
				}
				else if ( PARAM_ALL.equalsIgnoreCase( param.getValue() ) ) {
					showClientInfos = true;
					showServerInfo = true;
					showHeapInfo = true;
					showStackInfo = true;
					showBpInfo = true;
				}
				else if ( PARAM_SERVER.equalsIgnoreCase( param.getValue() ) ) {
					showServerInfo = true;
				}
				else if ( PARAM_HEAP.equalsIgnoreCase( param.getValue() ) ) {
					showHeapInfo = true;
				}
				else if ( PARAM_STACK.equalsIgnoreCase( param.getValue() ) ) {
					showStackInfo = true;
				}
				else {
					throw new DSException( Messages.UNKNOWN_PARAMETER.format( param.getValue() ) );
				}
			}
		}
		else {
			showBpInfo = true;
			showClientInfos = true;
			showServerInfo = true;
			showHeapInfo = true;
			showStackInfo = true;
		}

		// Options are checked after the parameters, so the flags set above stay set even when this
		// throws.
		if ( getOptions().size() > 0 ) {
			throw new DSException( Messages.MULTIPLE_UNSUPPORTED_FLAGS );
		}
	}

}
