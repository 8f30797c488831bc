package com.belbelio.debug.interpreter.ds.parser;

import com.belbelio.debug.core.engine.expreval.ops.MatchOperation;
import com.belbelio.debug.interpreter.ds.Messages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class implements the parser for command lines that are going to be
 * executed by the DS interpreter.
 * </p>
 * <p>
 * The parser determines how arguments are broken up into their separate parts.
 * The first part is the command the rest are parameters. Parameters are split
 * wherever whitespace is contained in the command line.
 * </p>
 */
public class Parser
{

	/**
	 * Parses the input specified to a list of commands that could be run in the
	 * debugger.
	 * 
	 * @param input The input string to be parsed.
	 * @param escapeChars 
	 * @return A list of parsed commands
	 * @throws ParseException if there is a problem parsing the input.
	 */
	public static List< ParsedCommand > parse(String input, boolean escapeChars) throws ParseException
	{
		List< ParsedCommand > result = new ArrayList< ParsedCommand >();
		// Each line of the input gives at most one command, in input order.
		StringReader reader = new StringReader(input);
		BufferedReader bufReader = new BufferedReader(reader);
		try
		{
			String line = bufReader.readLine();

			while (line != null)
			{
				String preProcessedLine = preProcessLine(line);

				// The blank command (or commands with just comments) should be
				// skipped, so continue with a new line
				if (!preProcessedLine.matches("\\s*"))
				{
					ParsedCommand cmd = parseLine(preProcessedLine, escapeChars);
					// A line can pass the blank check yet yield no token. For example, a line of
					// control characters below space is not matched by \s but is trimmed away
					// entirely by the tokenizer.
					if (cmd.getCommand() == null)
					{
						throw new ParseException(Messages.FAILED_TO_PARSE_LINE);
					}
					// The original line keeps comments and spacing; the canonical line does not.
					cmd.setOriginalLine(line);
					result.add(cmd);
				}
				line = bufReader.readLine();
			}

			return result;
		}
		catch (IOException e)
		{
			// Reading from a StringReader; any IOException is reported as a parse failure.
			ParseException pe = new ParseException(Messages.FAILED_TO_PARSE_LINE);
			throw pe;
		}
	}

	/**
	 * Parses a single line into the token and the list of parameters.
	 * 
	 * @param line The line to be parsed.
	 * @param escapeChars 
	 * @return A <code>ParsedCommand</code> which can be used to execute the
	 *          input.
	 * @throws ParseException if there is a parsing error.
	 */
	private static ParsedCommand parseLine(String line, boolean escapeChars) throws ParseException
	{
		List< Parameter > params = new ArrayList< Parameter >();
		Token command = null;
		Tokenizer tokeniser = new Tokenizer(line, escapeChars);

		while (tokeniser.hasMoreTokens())
		{
			// Read before nextToken, and nextToken skips trailing spaces, so this is the start of
			// the token.
			int tokenOffset = tokeniser.getPos();
			Token token = tokeniser.nextToken();
			// The first token is always the command, even when it starts with '/'.
			if (command == null)
			{
				//We don't know that we have the command yet
				String s = token.getValue();
				int slashPos = s.indexOf('/');
				/* Are there any characters in front of the '/'? If so, an option is attached
				 * to the command which the tokeniser has not split out. Do that here */
				if (slashPos > 0)
				{
					String commandString = s.substring(0, slashPos);
					String optionString = s.substring(slashPos);
					command = new Token(commandString, commandString);
					params.add(new Parameter(new Token(optionString, optionString), tokenOffset + slashPos, true));
				}
				else
				{
					command = token;
				}

				continue;
			}

			if (tokenIsOption(token))
			{
				params.add(new Parameter(token, tokenOffset, true));
			}
			else
			// Normal non-option parameter
			{
				params.add(new Parameter(token, tokenOffset, false));
			}
		}

		ParsedCommand cmd = new ParsedCommand();
		cmd.setCommand(command);
		cmd.setCanonicalLine(line);
		cmd.setParameters(params);
		return cmd;
	}

	/**
	 * Checks whether a token is an argument prefixed by a forward slash ie.
	 * <code>/foo</code>
	 * 
	 * @param t The token to test
	 * @return <code>true</code> if the token is an option.
	 */
	private static boolean tokenIsOption(Token t)
	{
		String s = t.getValue();
		String quoted = t.getQuotedValue();
		// If the token was quoted it's not an option
		if ( !quoted.equals(s))
		{
			return false;
		}

		// A lone "/" is a parameter, and so is any slash text that MatchOperation accepts as a
		// pattern.
		if ((s.length() > 1) && s.startsWith("/") && !MatchOperation.isValidPattern(s))
		{
			return true;
		}
		return false;
	}

	/**
	 * The preprocessor strips comments from each line. The format of a comment
	 * is any text after a '#' character. The '#' character is treated as a
	 * comment marker regardless of it's position on the line, unless it is
	 * inside double or single quotes. This is to allow something like the
	 * following to be parsed correctly:
	 * 
	 * <pre>
	 * print &quot;foo bar&quot; # This is a comment
	 * </pre>
	 * 
	 * @param string The line to be cleaned up.
	 * @return The cleaned up line.
	 */
	private static String preProcessLine(String string)
	{
		boolean inDoubleQuotedState = false;
		boolean inSingleQuotedState = false;
		StringBuilder b = new StringBuilder();
		for (int i = 0 ; i < string.length() ; i++ )
		{
			char c = string.charAt(i);
			if (inDoubleQuotedState)
			{
				// A double quote preceded by '\' does not close the region. i - 1 is always valid
				// here because an opening quote has already been read.
				if ((c == '"') && (string.charAt(i - 1) != '\\'))
				{
					inDoubleQuotedState = false;
				}
				b.append(c);
			}
			else if (inSingleQuotedState)
			{
				// Single quotes have no escape. A '#' inside either kind of quote is kept, and an
				// unclosed quote keeps the rest of the line.
				if (c == '\'')
				{
					inSingleQuotedState = false;
				}
				b.append(c);
			}
			else
			{
				if (c == '#')
				{
					break;
				}
				else if (c == '"')
				{
					inDoubleQuotedState = true;
				}
				else if (c == '\'')
				{
					inSingleQuotedState = true;
				}

				b.append(c);
			}
		}
		return b.toString();
	}
}
