package com.belbelio.debug.interpreter.ds.commands.list;

import com.belbelio.debug.core.engine.files.PathString;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSIntParser;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreter.ds.settings.ListSizeSetting;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prints lines of a source file, "listsize" lines at a time:
 * <ul>
 * <li>list: the lines after those last listed, else the lines around the current location</li>
 * <li>list -: the lines before those last listed</li>
 * <li>list LOCATION: the lines centred on LOCATION</li>
 * <li>list FIRST,LAST: FIRST to LAST; "FIRST," lists from FIRST and ",LAST" up to LAST</li>
 * </ul>
 * A LOCATION is LINE (in the file last listed), FILE:LINE, FUNCTION, FILE:FUNCTION or *ADDRESS.
 */
public class ListCommand extends AbstractDSCommand
{
	/**
	 * The optional drive prefix keeps the colon of "C:\" out of the separator, as for "break".
	 */
	private static final Pattern FILE_LINE = Pattern.compile("((?:[A-Za-z]:[\\\\/])?[^:]*):([0-9]+)"); //$NON-NLS-1$
	private static final Pattern FILE_FUNCTION = Pattern.compile("((?:[A-Za-z]:[\\\\/])?[^:]+):([~]?[A-Za-z_](?:[A-Za-z0-9_\\$~]|::)*)"); //$NON-NLS-1$
	private static final Pattern LINE = Pattern.compile("[0-9]+"); //$NON-NLS-1$

	/**
	 * The location texts before and after the comma; null where not given.
	 */
	private String first;
	private String last;
	private boolean range;
	private boolean backwards;

	public ListCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	@Override
	protected void validate(IConnection context) throws DSException
	{
		checkNoFlags();
		String text = getParamsAsString().trim();
		if (text.equals("-")) //$NON-NLS-1$
		{
			backwards = true;
		}
		else if (text.contains(",")) //$NON-NLS-1$
		{
			range = true;
			int comma = text.indexOf(',');
			first = emptyToNull(text.substring(0, comma));
			last = emptyToNull(text.substring(comma + 1));
			if (first == null && last == null)
			{
				throw new DSException(Messages.INVALID_RANGE);
			}
		}
		else
		{
			first = emptyToNull(text);
		}
	}

	private static String emptyToNull(String text)
	{
		return text.trim().isEmpty() ? null : text.trim();
	}

	@Override
	public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state) throws DebugException
	{
		int size = connection.getSettingsRegistry().findSetting(ListSizeSetting.KEY).getValue();
		ListFileDetails previous = state.getLastPrintedSource();
		File previousFile = previous == null ? null : previous.getFile();
		ListFileDetails lines;

		if (backwards)
		{
			ListFileDetails base = previous != null ? previous : around(here(connection, execContext, state), size);
			if (base.getFirstLine() <= 1)
			{
				throw new DSException(Messages.LINE_OUT_OF_RANGE);
			}
			lines = new ListFileDetails(base.getFile(), Math.max(1, base.getFirstLine() - size), base.getFirstLine() - 1);
		}
		else if (range)
		{
			ListFileDetails from = first == null ? null : resolve(first, previousFile, connection, execContext, state);
			ListFileDetails to = last == null ? null : resolve(last, from == null ? previousFile : from.getFile(), connection, execContext, state);
			if (from == null)
			{
				lines = new ListFileDetails(to.getFile(), Math.max(1, to.getFirstLine() - size + 1), to.getFirstLine());
			}
			else if (to == null)
			{
				lines = new ListFileDetails(from.getFile(), from.getFirstLine(), from.getFirstLine() + size - 1);
			}
			else if (!to.getFile().equals(from.getFile()) || to.getFirstLine() < from.getFirstLine())
			{
				throw new DSException(Messages.INVALID_RANGE);
			}
			else
			{
				lines = new ListFileDetails(from.getFile(), from.getFirstLine(), to.getFirstLine());
			}
		}
		else if (first != null)
		{
			lines = around(resolve(first, previousFile, connection, execContext, state), size);
		}
		else if (previous != null)
		{
			lines = new ListFileDetails(previousFile, previous.getLastLine() + 1, previous.getLastLine() + size);
		}
		else
		{
			lines = around(here(connection, execContext, state), size);
		}

		state.setLastPrintedSource(print(lines));
		return getCommandResult();
	}

	/**
	 * Centres the listing on the location, starting no earlier than line 1.
	 */
	private static ListFileDetails around(ListFileDetails location, int size)
	{
		int start = Math.max(1, location.getFirstLine() - size / 2);
		return new ListFileDetails(location.getFile(), start, start + size - 1);
	}

	/**
	 * Adds the lines to the result, up to the end of the file, and returns the lines printed.
	 */
	private ListFileDetails print(ListFileDetails lines) throws DSException
	{
		List<String> text = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new FileReader(lines.getFile())))
		{
			for (String line = reader.readLine(); line != null && text.size() < lines.getLastLine(); line = reader.readLine())
			{
				text.add(line);
			}
		}
		catch (IOException e)
		{
			throw new DSException(Messages.UNABLE_TO_READ_SOURCE_FILE.format(lines.getFile()), e);
		}
		if (lines.getFirstLine() > text.size())
		{
			throw new DSException(Messages.LINE_OUT_OF_RANGE);
		}
		for (int number = lines.getFirstLine(); number <= text.size(); number++)
		{
			getCommandResult().addInfo(new UnlocalisedMessage(number + "\t" + text.get(number - 1))); //$NON-NLS-1$
		}
		return new ListFileDetails(lines.getFile(), lines.getFirstLine(), text.size());
	}

	/**
	 * The current location: the source line of the selected frame, or else the start of main.
	 */
	private ListFileDetails here(IConnection connection, IExecutionContext execContext, DSInternalState state) throws DebugException
	{
		ISymbolContext symbolContext = state.getSymbolContext(execContext);
		if (!connection.isRunning(execContext))
		{
			ListFileDetails location = atAddress(symbolContext, symbolContext.getProgramAddress());
			if (location != null)
			{
				return location;
			}
		}
		getCommandResult().addWarning(Messages.UNABLE_FIND_SOURCE_FALLBACK_MAIN.format());
		return resolve("main", null, connection, execContext, state); //$NON-NLS-1$
	}

	private ListFileDetails resolve(String location, File defaultFile, IConnection connection, IExecutionContext execContext, DSInternalState state)
		throws DebugException
	{
		ISymbolContext symbolContext = state.getSymbolContext(execContext);
		if (LINE.matcher(location).matches())
		{
			File file = defaultFile != null ? defaultFile : here(connection, execContext, state).getFile();
			return new ListFileDetails(file, DSIntParser.parseInt(location), DSIntParser.parseInt(location));
		}
		Matcher m = FILE_LINE.matcher(location);
		if (m.matches())
		{
			int line = DSIntParser.parseInt(m.group(2));
			return new ListFileDetails(findFile(symbolContext, m.group(1)), line, line);
		}

		String expression = location;
		if (location.startsWith("*")) //$NON-NLS-1$
		{
			expression = location.substring(1);
		}
		else
		{
			m = FILE_FUNCTION.matcher(location);
			if (m.matches())
			{
				// "main.c:foo" becomes "\"main.c\"::foo", as for "break".
				expression = "\"" + m.group(1) + "\"::" + m.group(2); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		IAddress address;
		try
		{
			address = parseAddress(symbolContext, expression);
		}
		catch (AddressFormatException e)
		{
			throw new DSException(location.startsWith("*") ? Messages.INVALID_ADDRESS.format(expression) : Messages.FUNCTION_NOT_DEFINED.format(location), e); //$NON-NLS-1$
		}
		ListFileDetails found = atAddress(symbolContext, address);
		if (found == null)
		{
			throw new DSException(Messages.NO_SOURCE_FILE_FOR_ADDRESS.format(address));
		}
		return found;
	}

	/**
	 * The host file and line of the address, or null when it has no source location.
	 */
	private static ListFileDetails atAddress(ISymbolContext symbolContext, IAddress address) throws DebugException
	{
		List<ISourceLocation> locations = symbolContext.getSourceLocationSearch().findSourceLocationsByAddress(address, null);
		if (locations == null || locations.isEmpty())
		{
			return null;
		}
		ISourcePosition position = locations.get(0).getSourcePosition();
		return new ListFileDetails(hostFile(symbolContext, position.getSourceFile()), position.getLine(), position.getLine());
	}

	/**
	 * The host file of the one source file of the debug information that the name matches.
	 */
	private static File findFile(ISymbolContext symbolContext, String name) throws DebugException
	{
		List<ISourceFileName> files = symbolContext.getSourceLocate().findFiles(new PathString(name));
		if (files.isEmpty())
		{
			throw new DSException(Messages.NO_SUCH_COMPILATION_UNIT.format(name));
		}
		if (files.size() > 1)
		{
			throw new DSException(Messages.AMBIGUOUS_COMP_UNIT.format(name));
		}
		return hostFile(symbolContext, files.get(0));
	}

	private static File hostFile(ISymbolContext symbolContext, ISourceFileName sourceFile) throws DebugException
	{
		ISourceFileName found = symbolContext.getSourceLocate().findFile(sourceFile);
		if (found == null || found.getLocalPathName() == null)
		{
			throw new DSException(Messages.UNABLE_TO_READ_SOURCE_FILE.format(sourceFile.getFullPathName()));
		}
		return new File(found.getLocalPathName().toString());
	}
}
