package com.belbelio.debug.interpreter.ds.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * This class implements a simple pojo which contains the parsed command split
 * into the component parts.
 *
 * Terminology used while parsing a command:
 *
 * Command           The first parsed token of the command line. It may not necessarily be a Debugger command.
 * Parameter         This is any parsed command line argument that is not an option (see option below).
 * Option            This is any unquoted parsed command line argument which starts with a forward slash.
 *
 * The parameter and options are contained in the order that they appear on the command line.
 * </p>
 */
public class ParsedCommand
{

	/**
	 * Parser sets the canonical line to the comment-stripped text and the original line to the raw
	 * input line.
	 */
	private String canonicalLine;
	private String originalLine;
	private Token command;
	/**
	 * Starts as the shared immutable empty list, so getRawParameters never returns null before
	 * setParameters. The static field is initialised before any instance exists.
	 */
	private List< Parameter > parameters = empty;
	private static final List< Parameter > empty = Collections.emptyList();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return new StringBuilder("ParsedCommand(").append(canonicalLine).append(")").toString();
	}

	/**
	 * @return canonical form of the command line parsed.
	 */
	public String getCanonicalLine()
	{
		return canonicalLine;
	}

	/**
	 * @param canonicalLine the canonical line to set
	 */
	public void setCanonicalLine(String canonicalLine)
	{
		this.canonicalLine = canonicalLine;
	}

	/**
	 * @return the original line
	 */
	public String getOriginalLine()
	{
		return originalLine;
	}

	/**
	 * @param originalLine the original line to set
	 */
	public void setOriginalLine(String originalLine)
	{
		this.originalLine = originalLine;
	}

	/**
	 * Gets the command token that was parsed.
	 *
	 * @return The copy of the parsed command token, or <code>null</code> if there is none.
	 */
	public Token getCommand()
	{
		// The token is cloned on the way in and on the way out, so callers cannot alter the stored
		// token through setValue.
		return command == null ? null : (Token) command.clone();
	}

	/**
	 * Sets the command token that was parsed.
	 *
	 * @param command The token that was parsed.
	 */
	public void setCommand(Token command)
	{
		this.command = command == null ? null : (Token) command.clone();
	}

	/**
	 * Gets all the parsed parameters excluding any parsed option values.
	 *
	 * @return An ordered list of {@link Parameter}'s (parsed command parameters).
	 */
	public List< Parameter > getParameters()
	{
		// Builds a new list each call, keeping command-line order.
		List< Parameter > params = new ArrayList< Parameter >();
		for (Parameter p : getRawParameters())
		{
			if (!p.isOption())
			{
				params.add(p);
			}
		}
		return params;
	}

	/**
	 * Gets all the parsed parameters including the options
	 *
	 * @return An ordered list of {@link Parameter}'s (parsed command parameters).
	 */
	public List< Parameter > getRawParameters()
	{
		// Returns the stored list itself, not a copy. The default list cannot be modified.
		return parameters;
	}

	/**
	 * Sets the command parameters that were parsed.
	 *
	 * @param parameters A list of {@link Parameter}'s (parsed command parameters).
	 */
	public void setParameters(List< Parameter > parameters)
	{
		// Stored as given, so later changes by the caller show through.
		this.parameters = parameters;
	}

	/**
	 * Gets all the options that were parsed.
	 *
	 * @return An ordered list of {@link Parameter}'s that were denoted as an option.
	 */
	public List< Parameter > getOptions()
	{
		List< Parameter > options = new ArrayList< Parameter >();
		for (Parameter p : getRawParameters())
		{
			if (p.isOption())
			{
				options.add(p);
			}
		}
		return options;
	}
}
