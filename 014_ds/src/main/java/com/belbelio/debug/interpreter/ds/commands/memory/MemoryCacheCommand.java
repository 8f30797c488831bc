/*
 * Switches memory caching on or off, or flushes every cached region. validate reads the single
 * parameter into two flags, and execute acts on them. Invalidate takes precedence and flushes;
 * otherwise the cache setting is applied, with a flush when caching is turned off. Each flush also
 * sends a MemoryCacheFlushedEvent on the connection's event source.
 */
package com.belbelio.debug.interpreter.ds.commands.memory;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.MemoryCacheFlushedEvent;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.List;

/**
 * handles the memory cache {on|off|invalidate|flush} command.
 * Invalidate and flush both flush all cached regions.
 * 
 */
public class MemoryCacheCommand extends AbstractDSCommand
{
	//defaults
	private boolean useCache = false;
	/**
	 * Set by either flush or invalidate; when it is true, execute ignores useCache.
	 */
	private boolean invalidate = false;
	
	
	public MemoryCacheCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state) throws DSException, DebugException
	{
		if (invalidate)
		{
			// The count of flushed regions returned by the manager goes into the message.
			int invalidated = connection.getMemoryContext().getMemoryManager().flushAllCachedRegions();
			addMessage(Messages.CACHE_INVALIDATED.format(invalidated));
			// an invalidate sends a MemoryCacheFlushedEvent
			connection.getEventSource().sendEvent(new MemoryCacheFlushedEvent(connection));
		}
		else
		{
			// With off, useCache stays at its default of false, so the cache is disabled and then
			// flushed.
			connection.getMemoryContext().getMemoryManager().setUseCache(useCache);
			if (useCache == false)
			{
				// flush the cache to ensure we're using up-to-date values
				connection.getMemoryContext().getMemoryManager().flushAllCachedRegions();
				connection.getEventSource().sendEvent(new MemoryCacheFlushedEvent(connection));
			}
			addMessage(Messages.CACHE_SET_TO.format(useCache ? "on" : "off"));
		}
		
		return getCommandResult();
	}

	@Override
	public void validate(IConnection context) throws DSException
	{
		// Raw parameters are used, and exactly one must be present; the keyword match ignores
		// case, so FLUSH and On are accepted.
		List<Parameter> params = this.getRawParameters();
		if (params.size() < 1)
			throw new DSException(Messages.TOO_FEW_PARAMETERS);
		if (params.size() > 1)
			throw new DSException(Messages.MULTIPLE_UNSUPPORTED_FLAGS_OR_PARAMS);
		
		String param = params.get(0).getValue();
		
		if (param.equalsIgnoreCase("flush"))
		{
			this.invalidate = true;
		}
		else if (param.equalsIgnoreCase("invalidate"))
		{
			this.invalidate = true;
		}
		else if (param.equalsIgnoreCase("on"))
		{
			useCache = true;
		}
		else if (param.equalsIgnoreCase("off"))
		{
			// useCache keeps its current value
		}
		else
		{
			// Any other word is rejected as an invalid argument.
			throw new DSException(Messages.INVALID_ARGUMENT.format(param, getCommandText(), getCommandText()));
		}
	}

}
