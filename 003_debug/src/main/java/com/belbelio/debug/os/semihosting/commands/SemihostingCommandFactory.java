package com.belbelio.debug.os.semihosting.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each semihosting operation number to a single command instance. That instance is reused for
 * every call with that number.
 */
public class SemihostingCommandFactory {

	private final Map<Long, ISemihostingCommand> commands = new HashMap<Long, ISemihostingCommand>();
	
	public SemihostingCommandFactory(IConnection connection) {
		commands.put(2L, new SysCloseCommand(connection));
		commands.put(9L, new SysIsTTYCommand(connection));
		commands.put(1L, new SysOpenCommand(connection));
		commands.put(22L, new SysHeapInfoCommand(connection));
		commands.put(16L, new SysClockCommand(connection));
		commands.put(6L, new SysReadCommand(connection));
		commands.put(7L, new SysReadCCommand(connection));
		commands.put(5L, new SysWriteCommand(connection) );
		commands.put(3L, new SysWriteCCommand(connection) );
		commands.put(4L, new SysWrite0Command(connection) );
		commands.put(21L, new SysGetCliCommand(connection) );
		commands.put(8L, new SysIsErrorCommand(connection) );
		commands.put(12L, new SysFLenCommand(connection) );
		commands.put(10L, new SysSeekCommand(connection) );
		commands.put(13L, new SysTmpNamCommand(connection) );
		commands.put(15L, new SysRenameCommand(connection) );
		commands.put(14L, new SysRemoveCommand(connection) );
		commands.put(17L, new SysTimeCommand(connection) );
		commands.put(18L, new SysSystemCommand(connection) );
	}

	/**
	 * Replaces any existing entry with the same number, so built-in commands can be overridden.
	 */
	public void registerCommand(long commandId, ISemihostingCommand command) {
		commands.put(commandId, command);
	}
	
	/**
	 * Returns null for an unregistered number, so callers must handle that case.
	 */
	public ISemihostingCommand getCommand(long svcNumber) {
		return commands.get(svcNumber);
	}
	
}
