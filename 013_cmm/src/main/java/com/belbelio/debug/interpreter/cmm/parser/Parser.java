/*
 * Turns CMM script text into ParsedCMMCommand objects, one per non-empty line. Each line has its
 * comments removed and is trimmed by preProcessLine, then goes through the ANTLR lexer and parser
 * in parseLineCore, whose tree is walked into device, precommand, command, parameters and options.
 * When the grammar rejects a line, tryHandParse tries a whitespace split that only understands
 * data load elf and data load binary commands. Both paths end in setCanonicalLine. All methods are
 * static and share only the Token lookup map and the compiled patterns.
 */
package com.belbelio.debug.interpreter.cmm.parser;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.parser.ParsedCMMCommand.Option;
import com.belbelio.debug.interpreter.cmm.parser.antlr.CMMLexer;
import com.belbelio.debug.interpreter.cmm.parser.antlr.CMMParser;
import com.belbelio.debug.interpreter.cmm.parser.antlr.CMMParsingException;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RuleReturnScope;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;

@SuppressWarnings("javadoc")
public class Parser
{
	/**
	 * Each keyword pairs the spelling used in canonical output with the grammar token type that
	 * getToken maps back from; the third constructor argument is not stored.
	 */
	public enum Token
	{
		GLOBAL("Global", CMMParser.GLOBAL, null),
		DISABLE("DISable", CMMParser.DISABLE, null),
		SET("Set", CMMParser.SET, null),
		NOREG("NoReg", CMMParser.NOREG, null),
		SPOT("Spot", CMMParser.SPOT, null),
		VAR("Var", CMMParser.VAR, null),
		DELETE("Delete", CMMParser.DELETE, null),
		WIDTH("WIDTH", CMMParser.WIDTH, null),
		FRAME("Frame", CMMParser.FRAME, null),
		JCJSON("JCJSON", CMMParser.JCJSON, null),
		ENABLE("ENable", CMMParser.ENABLE, null),
		CALLER("Caller", CMMParser.CALLER, null),
		NOCODE("NOCODE", CMMParser.NOCODE, null),
		BINARY("Binary", CMMParser.BINARY, null),
		PROGRAM("Program", CMMParser.PROGRAM, null),
		SYSTEM("SYStem", CMMParser.SYSTEM, null),
		READWRITE("ReadWrite", CMMParser.READWRITE, null),
		ALPHA("Alpha", CMMParser.ALPHA, null),
		LOCALS("Locals", CMMParser.LOCALS, null),
		BE("BE", CMMParser.BE, null),
		PRINT("Print", CMMParser.PRINT, null),
		WAIT("Wait", CMMParser.WAIT, null),
		GO("Go", CMMParser.GO, null),
		ARM("Arm", CMMParser.ARM, null),
		CHARLY("Charly", CMMParser.CHARLY, null),
		NEW("New", CMMParser.NEW, null),
		LONG("Long", CMMParser.LONG, null),
		NOASCII("NoAscii", CMMParser.NOASCII, null),
		LE("LE", CMMParser.LE, null),
		RESUME("RESUME", CMMParser.RESUME, null),
		WRITE("Write", CMMParser.WRITE, null),
		DELTA("Delta", CMMParser.DELTA, null),
		ECHO("Echo", CMMParser.ECHO, null),
		WINPRINT("WinPrint", CMMParser.WINPRINT, null),
		ALLNOTHLL("AllNotHll", CMMParser.ALLNOTHLL, null),
		NOSYMBOL("NosYmbol", CMMParser.NOSYMBOL, null),
		NOCALLER("NoCaller", CMMParser.NOCALLER, null),
		WORD("Word", CMMParser.WORD, null),
		CONDITION("CONDition", CMMParser.CONDITION, null),
		ARGS("Args", CMMParser.ARGS, null),
		READ("Read", CMMParser.READ, null),
		BETA("Beta", CMMParser.BETA, null),
		NOVAR("NoVar", CMMParser.NOVAR, null),
		BREAK("Break", CMMParser.BREAK, null),
		ALL("ALL", CMMParser.ALL, null),
		QUAD("Quad", CMMParser.QUAD, null),
		PRINTSYMBOLS("PrintSymbols", CMMParser.PRINTSYMBOLS, null),
		LOAD("LOAD", CMMParser.LOAD, null),
		LOCAL("Local", CMMParser.LOCAL, null),
		HLL("Hll", CMMParser.HLL, null),
		ELF("Elf", CMMParser.ELF, null),
		DUMP("dump", CMMParser.DUMP, null),
		DOWN("Down", CMMParser.DOWN_KEYWORD, null),
		BYTE("Byte", CMMParser.BYTE, null),
		NOHEX("NoHex", CMMParser.NOHEX, null),
		CMD("CMD", CMMParser.CMD, null),
		DEFAULT("DEFault", CMMParser.DEFAULT, null),
		REGISTER("Register", CMMParser.REGISTER, null),
		VERIFY("Verify", CMMParser.VERIFY, null),
		COMPARE("ComPare", CMMParser.COMPARE, null),
		QUIT("Quit", CMMParser.QUIT, null),
		NOCLEAR("NoClear", CMMParser.NOCLEAR, null),
		DIALOG("DIALOG", CMMParser.DIALOG, null),
		UP("Up", CMMParser.UP_KEYWORD, null),
		JSON("JSON", CMMParser.JSON, null),
		DATA("Data", CMMParser.DATA, null),
		HELP("Help", CMMParser.HELP, null);

		private final String name;
		private final int value;

		Token(String name, int value, String rawText)
		{
			this.name = name;
			this.value = value;
		}

		/**
		 * Joins the keyword spellings with dots, so {DATA, LOAD, ELF} gives "Data.LOAD.Elf"; an
		 * empty array gives an empty string.
		 */
		public static String getCMMName(Token[] cmd)
		{
			StringBuilder sb = new StringBuilder();
			for (Token t : cmd)
			{
				if (sb.length() > 0)
				{
					sb.append(".");
				}
				sb.append(t.getCMMName());
			}
			return sb.toString();
		}

		public String getCMMName()
		{
			return this.name;
		}

		int getValue()
		{
			return this.value;
		}

		/**
		 * Filled by the static block below from every enum constant, keyed by grammar token type.
		 */
		private static Map<Integer, Token> value2Token = new HashMap<Integer, Token>();
		static
		{
			for (Token t : Token.values())
			{
				value2Token.put(t.value, t);
			}
		}

		/**
		 * Returns null for a grammar token type that has no enum constant, so callers can receive
		 * null keywords.
		 */
		private static Token getToken(int value)
		{
			return value2Token.get(value);
		}
	};

	private static final Log log = LogFactory.getLog(Parser.class);

	/**
	 * Keeps child order, so a COMMAND node with children DATA, LOAD, ELF becomes {DATA, LOAD,
	 * ELF}; unmapped child types leave null entries.
	 */
	private static Token[] getKeywords(Tree t)
	{
		Token[] cmd = new Token[t.getChildCount()];
		for (int i = 0; i < t.getChildCount(); ++i)
		{
			cmd[i] = Token.getToken(t.getChild(i).getType());
		}
		return cmd;
	}

	/**
	 * Any child of a different type rejects the whole node; a node with no children yields an
	 * empty array.
	 */
	private static String[] getStrings(Tree t, int type) throws RecognitionException
	{
		String[] ss = new String[t.getChildCount()];
		for (int i = 0; i < t.getChildCount(); ++i)
		{
			if (t.getChild(i).getType() != type)
			{
				throw new RecognitionException();
			}
			ss[i] = t.getChild(i).getText();
		}
		return ss;
	}

	/**
	 * Each OPTION child must hold a non-empty keyword node first and a PARAMS node second, whose
	 * children all must be PARAM tokens and become the option's string arguments.
	 */
	private static Option[] getOptions(Tree t) throws RecognitionException
	{
		Option[] os = new Option[t.getChildCount()];
		for (int i = 0; i < t.getChildCount(); ++i)
		{
			if (t.getChild(i).getType() != CMMParser.OPTION)
			{
				throw new RecognitionException();
			}
			Option o = new Option();
			checkType(t.getChild(i).getChild(0), CMMParser.OPTION, false);
			o.option = getKeywords(t.getChild(i).getChild(0));
			checkType(t.getChild(i).getChild(1), CMMParser.PARAMS, true);
			o.arguments = getStrings(t.getChild(i).getChild(1), CMMParser.PARAM);
			os[i] = o;
		}
		return os;
	}

	/**
	 * The type must always match. When allowEmpty is false, a null node or a node without children
	 * is also rejected.
	 */
	private static void checkType(Tree t, int expected, boolean allowEmpty) throws RecognitionException
	{
		if (!allowEmpty && t == null)
		{
			throw new RecognitionException();
		}
		else if (t.getType() != expected)
		{
			throw new RecognitionException();
		}
		else if (t.getChildCount() == 0 && !allowEmpty)
		{
			throw new RecognitionException();
		}
	}

	/**
	 * Returns null for blank or comment-only lines, such as "; note", which preprocesses to "". If
	 * the grammar fails and the hand parser returns null, a CMMParsingException is rethrown
	 * unchanged, while a RecognitionException is wrapped with a message naming the unprocessed
	 * line.
	 */
	public static ParsedCMMCommand parseLine(String line) throws CMMParsingException
	{
		String preProcessedLine = preProcessLine(line);
		ParsedCMMCommand result;
		// The preprocessed text is already trimmed, so this only detects an empty result.
		if (!preProcessedLine.matches("\\s*"))
		{
			try
			{
				result = parseLineCore(preProcessedLine);
			}
			catch (CMMParsingException ce)
			{
				// fall back to hand parsing
				result = tryHandParse(preProcessedLine);
				if (result == null)
				{
					throw ce;
				}
			}
			catch (RecognitionException re)
			{
				// fall back to hand parsing
				result = tryHandParse(preProcessedLine);
				if (result == null)
				{
					DebugException de = new CMMException(Messages.FAILED_LINE_PARSE.format(line), re);
					CMMParsingException pe = new CMMParsingException(de, re);
					throw pe;
				}
			}
		}
		else
		{
			result = null;
		}
		return result;
	}

	/**
	 * Lines are parsed in order and null results are dropped. The first line that fails to parse
	 * aborts the whole call, and commands already collected are discarded. A StringReader is the
	 * source, so the IOException branch only rethrows unchecked.
	 */
	public static List<ParsedCMMCommand> parse(String input) throws CMMParsingException
	{
		List<ParsedCMMCommand> result = new ArrayList<ParsedCMMCommand>();
		StringReader reader = new StringReader(input);
		BufferedReader bufReader = new BufferedReader(reader);

		try
		{
			String line = bufReader.readLine();
			while (line != null)
			{
				ParsedCMMCommand cmd = parseLine(line);
				if (cmd != null)
				{
					result.add(cmd);
				}

				line = bufReader.readLine();
			}
		}
		catch (IOException ioe)
		{
			throw new RuntimeException(ioe);
		}

		return result;
	}

	/**
	 * The only options the hand parser recognises, and only for the elf command.
	 */
	private static final Token[] DataLoadElfOptions = new Token[] { Token.NOCODE, Token.NOSYMBOL,
			Token.NOCLEAR, Token.NOREG };

	/**
	 * Matched against the whole first token, ignoring case, so "D.LOAD.ELF" and "data.load.elf"
	 * match but any other abbreviation does not.
	 */
	private static final Pattern elfLoadPattern = Pattern.compile("(d|data)\\.load\\.elf", Pattern.CASE_INSENSITIVE);

	private static final Pattern binLoadPattern = Pattern.compile("(d|data)\\.load\\.binary",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Example: "d.load.elf app.elf /NoCode" gives command DATA.LOAD.ELF, one parameter "app.elf"
	 * and the option NOCODE. Returns null when the first token is neither load command, and throws
	 * when the parameter count is outside 1 to 2.
	 */
	private static ParsedCMMCommand tryHandParse(String preProcessedLine) throws CMMParsingException
	{
		String[] tokens = preProcessedLine.split("\\s+");
		ParsedCMMCommand pc = new ParsedCMMCommand();
		pc.originalLine = preProcessedLine;

		boolean elf = false;

		if (tokens.length > 0)
		{
			String firstTok = tokens[0];
			if (elfLoadPattern.matcher(firstTok).matches())
			{
				pc.command = new Token[] { Token.DATA, Token.LOAD, Token.ELF };
				elf = true;
			}
			else if (binLoadPattern.matcher(firstTok).matches())
			{
				pc.command = new Token[] { Token.DATA, Token.LOAD, Token.BINARY };
			}
			else
			{
				return null;
			}

			List<Parameter> params = new ArrayList<Parameter>();
			List<Option> options = new ArrayList<Option>();

			tokLoop: for (int j = 1; j < tokens.length; j++)
			{
				String tok = tokens[j];
				// Option names are compared case-sensitively with the table spelling, so "/nocode"
				// is kept as a parameter. For binary loads every slash token is a parameter.
				if (tok.startsWith("/") && elf)
				{
					for (Token optionTok : DataLoadElfOptions)
					{
						if (optionTok.name.equals(tok.substring(1)))
						{
							Option option = new Option();
							option.option = new Token[] { optionTok };
							option.arguments = new String[] {};
							options.add(option);
							continue tokLoop;
						}
					}
				}
				// Because tokens were split on whitespace, a quoted path containing a space, such
				// as "my file.elf" in double quotes, becomes two unquoted parameters. A single
				// quote character alone is not treated as quoted, because of the length check.
				boolean quoted = tok.length() > 1 && ((tok.startsWith("\"") && tok.endsWith("\""))
						|| (tok.startsWith("'") && tok.endsWith("'")));
				Parameter param = new Parameter(quoted ? tok.substring(1, tok.length() - 1) : tok, quoted);
				params.add(param);
			}

			int paramCount = params.size();
			// For example "d.load.elf" alone has 0 parameters, and the error message gets the
			// first token, the count 0 and the bounds 1 and 2.
			if (paramCount < 1 || paramCount > 2)
			{
				DebugException cause = new DebugException(Messages.WRONG_ARGS_BETWEEN_NEEDED.format(tokens[0],
						paramCount, 1, 2));
				CMMParsingException pe = new CMMParsingException(cause, new RecognitionException());
				throw pe;
			}

			pc.options = options.toArray(new Option[options.size()]);
			pc.parameters = params.toArray(new Parameter[paramCount]);

			setCanonicalLine(pc);

			return pc;
		}
		return null;
	}

	/**
	 * Cuts the line at the first ';' or '//' outside quotes, then trims. For example, Print "a;b"
	 * ; c becomes Print "a;b". Inside double quotes, a quote directly after '/' does not end the
	 * quoted text.
	 */
	private static String preProcessLine(String originalString)
	{
		int i;
		boolean inDoubleQuotedState = false;
		boolean inSingleQuotedState = false;
		StringBuilder b = new StringBuilder();
		for (i = 0; i < originalString.length(); i++)
		{
			char c = originalString.charAt(i);
			if (inDoubleQuotedState)
			{
				// i is at least 1 here, because the opening quote was read at an earlier index.
				if (c == '"' && originalString.charAt(i - 1) != '/')
				{
					inDoubleQuotedState = false;
				}
				b.append(c);
			}
			else if (inSingleQuotedState)
			{
				if (c == '\'')
				{
					inSingleQuotedState = false;
				}
				b.append(c);
			}
			else
			{
				// A lone '/' such as an option prefix is kept; only a doubled slash starts a
				// comment.
				if (c == ';' || (c == '/' && ((i + 1) < originalString.length()) && originalString.charAt(i + 1) == '/'))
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
		// trim leading/trailing white space from the string
		return b.toString().trim();
	}

	/**
	 * The root is expected to have children in fixed positions: 0 device, 1 precommand, 2 command,
	 * 3 params, 4 options. Device and precommand may be absent, nil or of type NONE.
	 */
	private static ParsedCMMCommand parseLineCore(String input) throws RecognitionException
	{
		ANTLRStringStream input_str = new ANTLRStringStream(input);
		CMMLexer lex = new CMMLexer(input_str);
		CommonTokenStream tokens = new CommonTokenStream(lex);
		CMMParser parser = new CMMParser(tokens);
		ParsedCMMCommand result = new ParsedCMMCommand();

		RuleReturnScope r = parser.line();
		CommonTree tree = (CommonTree) r.getTree();
		if (tree.getChild(0) != null && !tree.getChild(0).isNil()
				&& tree.getChild(0).getType() != CMMParser.NONE)
		{
			Tree t = tree.getChild(0);
			checkType(t, CMMParser.DEVICE, true);
			String d = t.getText();
			// The device must be exactly one character, stored as a char.
			if (d.length() != 1)
			{
				throw new RecognitionException();
			}
			result.device = d.charAt(0);
		}
		else
		{
			result.device = null;
		}

		if (tree.getChild(1) != null && !tree.getChild(1).isNil()
				&& tree.getChild(1).getType() != CMMParser.NONE)
		{
			Tree t = tree.getChild(1);
			checkType(t, CMMParser.PRECOMMAND, true);
			// Only the first child's keyword is used as the precommand.
			result.precommand = Token.getToken(t.getChild(0).getType());
		}
		else
		{
			result.precommand = null;
		}

		// The command node is mandatory and must contain at least one keyword.
		checkType(tree.getChild(2), CMMParser.COMMAND, false);
		result.command = getKeywords(tree.getChild(2));

		checkType(tree.getChild(3), CMMParser.PARAMS, true);
		result.parameters = getParams(tree.getChild(3));

		checkType(tree.getChild(4), CMMParser.OPTIONS, true);
		result.options = getOptions(tree.getChild(4));

		result.originalLine = input;
		setCanonicalLine(result);

		return result;
	}

	/**
	 * Rebuilds the line using table spellings: an optional "::X::" device prefix, the precommand
	 * and a dot, the dotted command, then parameters and " /"-prefixed options with their
	 * arguments. Device 'A', command DATA.LOAD.ELF, parameter app.elf and option NOCODE give
	 * "::A::Data.LOAD.Elf app.elf /NOCODE", with the parameter text as returned by
	 * getQuotedContent.
	 */
	private static void setCanonicalLine(ParsedCMMCommand cmmCommand)
	{
		StringBuilder cl = new StringBuilder();
		if (cmmCommand.device != null)
		{
			cl.append("::" + cmmCommand.device + "::");
		}
		if (cmmCommand.precommand != null)
		{
			cl.append(cmmCommand.precommand.getCMMName() + ".");
		}

		cl.append(Token.getCMMName(cmmCommand.command));

		for (Parameter p : cmmCommand.parameters)
		{
			cl.append(" ");
			cl.append(p.getQuotedContent());
		}

		for (Option o : cmmCommand.options)
		{
			cl.append(" /");
			cl.append(Token.getCMMName(o.option));
			for (String s : o.arguments)
			{
				cl.append(" ");
				cl.append(s);
			}
		}

		cmmCommand.canonicalLine = cl.toString();
	}

	/**
	 * Keeps child order; an empty PARAMS node gives an empty array.
	 */
	private static Parameter[] getParams(Tree t) throws RecognitionException
	{
		Parameter[] params = new Parameter[t.getChildCount()];
		for (int i = 0; i < t.getChildCount(); i++)
		{
			int type = t.getChild(i).getType();
			// Only PARAM and QUOTED_PARAM nodes are allowed, and QUOTED_PARAM is recorded as quoted.
			boolean quoted = type == CMMParser.QUOTED_PARAM;
			if (type != CMMParser.PARAM && !quoted)
			{
				throw new RecognitionException();
			}
			params[i] = new Parameter(t.getChild(i).getText(), type == CMMParser.QUOTED_PARAM);
		}
		return params;
	}
}
