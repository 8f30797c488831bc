/*
 * Maps semihosting operation numbers to command objects. The constructor registers the built-in
 * file, console, clock and system commands under their ISemihostingConstants ids. Each id maps to
 * a single instance that serves every request with that number, so commands must not keep
 * per-request state.
 */
package com.belbelio.debug.os.semihosting.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingConstants;

import java.util.HashMap;
import java.util.Map;

public class SemihostingCommandFactory {

	/**
	 * Keyed by boxed Long ids, so a lookup must pass the same numeric value as a long.
	 */
	private final Map<Long, ISemihostingCommand> commands = new HashMap<Long, ISemihostingCommand>();
	
	public SemihostingCommandFactory(IConnection connection) {
		commands.put(ISemihostingConstants.SYS_CLOSE, new SysCloseCommand(connection));
		commands.put(ISemihostingConstants.SYS_ISTTY, new SysIsTTYCommand(connection));
		commands.put(ISemihostingConstants.SYS_OPEN, new SysOpenCommand(connection));
		commands.put(ISemihostingConstants.SYS_HEAPINFO, new SysHeapInfoCommand(connection));
		commands.put(ISemihostingConstants.SYS_CLOCK, new SysClockCommand(connection));
		commands.put(ISemihostingConstants.SYS_READ, new SysReadCommand(connection));
		commands.put(ISemihostingConstants.SYS_READC, new SysReadCCommand(connection));
		commands.put(ISemihostingConstants.SYS_WRITE, new SysWriteCommand(connection) );
		commands.put(ISemihostingConstants.SYS_WRITEC, new SysWriteCCommand(connection) );
		commands.put(ISemihostingConstants.SYS_WRITE0, new SysWrite0Command(connection) );
		commands.put(ISemihostingConstants.SYS_GET_CMDLINE, new SysGetCliCommand(connection) );
		commands.put(ISemihostingConstants.SYS_ISERROR, new SysIsErrorCommand(connection) );
		commands.put(ISemihostingConstants.SYS_FLEN, new SysFLenCommand(connection) );
		commands.put(ISemihostingConstants.SYS_SEEK, new SysSeekCommand(connection) );
		commands.put(ISemihostingConstants.SYS_TMPNAM, new SysTmpNamCommand(connection) );
		commands.put(ISemihostingConstants.SYS_RENAME, new SysRenameCommand(connection) );
		commands.put(ISemihostingConstants.SYS_REMOVE, new SysRemoveCommand(connection) );
		commands.put(ISemihostingConstants.SYS_TIME, new SysTimeCommand(connection) );
		commands.put(ISemihostingConstants.SYS_SYSTEM, new SysSystemCommand(connection) );
	}

	/**
	 * Replaces any command already registered under the same id, so a built-in command can be
	 * overridden.
	 */
	public void registerCommand(long commandId, ISemihostingCommand command) {
		commands.put(commandId, command);
	}
	
	/**
	 * Returns null for an id with no registered command, and callers must handle that case.
	 */
	public ISemihostingCommand getCommand(long svcNumber) {
		return commands.get(svcNumber);
	}
	
}
