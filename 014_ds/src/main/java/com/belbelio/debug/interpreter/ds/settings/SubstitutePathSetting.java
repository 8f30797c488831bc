package com.belbelio.debug.interpreter.ds.settings;

import com.belbelio.debug.core.engine.files.PathStringContainer;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.FileException;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;
import com.belbelio.debug.core.interfaces.settings.AbstractSetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.sources.ISourceFileLocate;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.util.Platform;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of the substitute-path setting, taking "<path-a> <path-b>".
 * 
 * This command is reliant on the source locator ability to support mapping.
 * 
 * The abstraction of the mapping is as follow. substitute-path from path-a to path-b specifies that debug information 
 * for files that contain path path-a shall be replaced with that in path-b. The debugger uses this mapping to locate 
 * the local copy of the source. 
 */
public class SubstitutePathSetting extends AbstractSetting
{
	public static final SettingKey<SubstitutePathSetting> KEY = new SettingKey("DS_SubstPath");
	public static final String NAME = "substitute-path";
	
	
	private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\%(.*?)\\%");// pattern to capture variables such as %cwd% or %XXX%.
	
	/**
	 * The separator used while recording mappings into a string. Expecting this to be a non-path friendly character.
	 */
	public static final String SEPARATOR = "\n"; 
	
	/**
	 * Connection used to access the source locator callback.
	 */
	private IConnection connection;

	public SubstitutePathSetting(IConnection connection)
	{
		super(KEY, NAME);
		this.connection  = connection;
	}
	
	public List<IFormattedMessage> setParseFromString(IExecutionContext execContext, String data) throws SettingsException
	{
		// Paths are split on runs of whitespace, so a path containing a space yields more than two
		// tokens and is rejected. Leading whitespace produces an empty first token, which also
		// makes three tokens.
		return setParseFromString(execContext, Arrays.asList(data.split("\\s+")));
	}
	@Override
	public List<IFormattedMessage> setParseFromString(final IExecutionContext execContext, final List<String> input) throws SettingsException
	{
		try 
		{
			// Zero or one token is too few, and exactly two are required.
			if(input.size() <= 1)
				throw new SettingsException(Messages.TOO_FEW_PARAMETERS);
			
			if(input.size() != 2)
				throw new SettingsException(Messages.MULTIPLE_UNSUPPORTED_FLAGS_OR_PARAMS);
			
			String patha = input.get(0);
			String pathb = input.get(1);
			
			if(patha.length() <= 0 || pathb.length() <= 0)
			{
				throw new SettingsException(Messages.ARGUMENT_TOO_SHORT);
			}		
			
			ISourceFileLocate sl = connection.getSymbolController().getSourceLocate();
			
			// Both paths are stored with %name% variables, and displayVariables reverses this when
			// the mappings are written out as a string.
			IPathStringContainer pathA = new PathStringContainer(replaceVariables(patha));
			IPathStringContainer pathB = new PathStringContainer(replaceVariables(pathb));
			
			sl.addDirectoryMapping(pathA, pathB);
			return Collections.emptyList();
		}
		catch(SettingsException se)
		{
			// Rethrown unchanged so argument errors keep their own message instead of becoming
			// UNABLE_TO_ADD_DIR_MAPPING.
			throw se;
		}
		catch (DebugException e)
		{
			throw new SettingsException(Messages.UNABLE_TO_ADD_DIR_MAPPING, e);
		}
	}
	
	/**
	 * Replaces *nix variables by Windows variables. Note this function
	 * assumes that path is valid and was escaped when input in the command line.
	 * @param path The path to fix.
	 * @return The path with Windows-like variables.
	 */
	private String replaceVariables(String path)
	{
		// For example, "$cwd/src" becomes "%cwd%/src".
		path = path.replaceAll("\\$cwd", "%cwd%");
		path = path.replaceAll("\\$cdir", "%cdir%");
		path = path.replaceAll("\\$sdir", "%sdir%");
		path = path.replaceAll("\\$idir", "%idir%");
		return path;
	}
	
	/**
	 * Replaces Windows variables by *nix compatible variables than can be interpreted on a Linux host.
	 * @param paths The paths to translate into *nix-compatible.
	 * @return The translated result.
	 */
	private String displayVariables(String paths)
	{
		// Every %name% is turned back into $name, not only the four names that replaceVariables
		// produces. The match is non-greedy, so "%cwd%/x/%sdir%" becomes "$cwd/x/$sdir".
		StringBuffer sb = new StringBuffer();
		
		Matcher m = VARIABLE_PATTERN.matcher(paths);
		while(m.find())
		{
			// The backslash makes appendReplacement emit a literal dollar instead of reading it as
			// a group reference.
			m.appendReplacement(sb, "\\$" + m.group(1));
		}
		m.appendTail(sb);
		
		return sb.toString();
	}
	
	@Override
	public IFormattedMessage getPrettyValue(final IExecutionContext execContext) throws SettingsException
	{
		try
		{
			ISourceFileLocate sl = connection.getSymbolController().getSourceLocate();
			return mappingsToPrettyString(sl);
		}
		catch(DebugException e)
		{
			throw new SettingsException(Messages.COULD_NOT_RETRIEVE_SETTING.format(NAME), e);	
		}
	}
	
	public String getStringValue(final IExecutionContext execContext) throws SettingsException
	{
		try
		{
			return mappingsToStringPath();
		}
		catch(FileException e)
		{
			throw new SettingsException(Messages.UNABLE_TO_ADD_DIR_MAPPING);
		}
		catch(DebugException e)
		{
			throw new SettingsException(Messages.UNABLE_TO_ADD_DIR_MAPPING, e);
		}
	}
	
	/**
	 * Converts all directory mapping to a string path. Needed to preserve the
	 * abstraction of recording substitute-path.
	 * @return A string path recording all directory mapping recorded.
	 * @throws DebugException
	 */
	private String mappingsToStringPath() throws DebugException
	{

		StringBuilder output = new StringBuilder();
		TupleList<IPathStringContainer, IPathStringContainer> mappings  = listMappings();
		
		// The first mapping gets an empty separator, but each mapping is still prefixed with
		// SEPARATOR. The result therefore starts with a newline, and pairs are split by a blank
		// line: A->B and C->D give "\nA\nB\n\nC\nD". With no mappings the result is an empty
		// string.
		String separator = "";
		for(Tuple<IPathStringContainer, IPathStringContainer> mapping : mappings)
		{
			output.append(separator);
			String s = displayVariables(mapping.ta + SEPARATOR + mapping.tb);
			output.append(SEPARATOR+s);
			separator = SEPARATOR;
		}
		return output.toString();
	}
	
	/**
	 * Transforms the list of mappings into a pretty format.
	 * @param sl - The source locator instance.
	 * @return A pretty string presenting the listing of information.
	 * @throws DebugException
	 */
	private IFormattedMessage mappingsToPrettyString(ISourceFileLocate sl) throws DebugException
	{
		
		StringBuilder output = new StringBuilder();
		output.append(Messages.LIST_DIR_MAPPING.format().getLocalisedValue());
		TupleList<IPathStringContainer, IPathStringContainer> mappings  = listMappings();
		
		// The line separator goes before each entry, so the heading is followed by one mapping per
		// line. With no mappings only the heading is returned.
		String separator = Platform.LS;
		for(Tuple<IPathStringContainer, IPathStringContainer> mapping : mappings)
		{
			output.append(separator);
			output.append("  \"").append(mapping.ta.toOriginalString()).append("\" -> \"").append(mapping.tb.toOriginalString()).append("\"");
		}
		
		return new UnlocalisedMessage(output.toString());
	}	
	
	/**
	 * Returns the list of directory mapping currently configured in the
	 * source locator, if feasible.
	 * @return A list of tuple containing path-a -> path-b
	 */
	public TupleList<IPathStringContainer,IPathStringContainer> listMappings() throws DebugException
	{
		ISourceFileLocate sl = connection.getSymbolController().getSourceLocate();
		return sl.listDirectoryMapping();
	}

	/**
	 * Delegates the support directory mapping to the source locate.
	 * @param debugDirectoryname - Source file location presented in the debug information (as recorded by the linker).
	 * @param hostDirectoryName - The source file on the host (or the path where the source locator can translate to).
	 */
	public void addMapping(IPathStringContainer debugDirectoryname, IPathStringContainer hostDirectoryName) throws FileException, DebugException
	{
		// Paths reach the source locator as given, with no $ variable rewriting, unlike
		// setParseFromString.
		ISourceFileLocate sl = connection.getSymbolController().getSourceLocate();
		sl.addDirectoryMapping(debugDirectoryname, hostDirectoryName);	
	}

}
