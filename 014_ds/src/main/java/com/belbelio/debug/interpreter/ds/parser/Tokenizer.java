package com.belbelio.debug.interpreter.ds.parser;

import com.belbelio.debug.interpreter.ds.Messages;

/**
 * <p>
 * This class implements a tokenizer, very similar to StringTokenizer.
 *
 * The difference is that this tokenizer allows escaped quotes(\") within the
 * text, so they do not perform as a boundary for the next token. The
 * StringTokenizer only recognises real quotes characters.
 *
 * Furthermore, the returned string in nextToken(), is a token without the quotes.
 * The filename "c:\\My Files" will be returned as c:\\My Files
 *
 * Using a StringTokenizer here, you would get two tokens: "c:\\My and Files
 * </p>
 */
public class Tokenizer
{

	/**
	 * Only a space separates tokens. Tabs inside the line become part of a token.
	 */
	private static final String DELIMITER = " ";
	private static final String QUOTES = "\"'";
	
	private final String text;
	private final boolean escapeChars;
	private int pos = 0;
	private final int start;
	private final int end;

	/**
	 * This will be used in the state machine of token scanner
	 */
	private static enum State
	{
		/**
		 * Scanning text (not inside a quote region)
		 */
		OUTSIDE,
		/**
		 * Scanning text inside a bracketed expression
		 */
		INEXPRESSION,
		/**
		 * Scanning text inside a quote region (")
		 */
		INQUOTE;
	}

	/**
	 * Constructor.
	 */
	public Tokenizer(String text)
	{
		this(text, true);
	}
	
	/**
	 * Constructor.
	 */
	public Tokenizer(String text, boolean escapeChars)
	{
		this.text = text;
		this.escapeChars = escapeChars;

		char[] chars = this.text.toCharArray();
		int start = 0;
		int end = chars.length;

		// Trim leading space
		while ((start < end) && (chars[start] <= ' '))
		{
			start++ ;
		}
		this.start = start;

		// Trim trailing space
		while ((end > start) && (chars[end - 1] <= ' '))
		{
			end-- ;
		}

		this.end = end;

		pos = this.start;
	}
	
	/**
	 * Returns true if there are more tokens
	 */
	public boolean hasMoreTokens()
	{
		if (pos < end)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns a token
	 */
	public Token nextToken() throws ParseException
	{
		// Quote, state and bracket depth all restart for every token.
		char quoted = ' ';
		State state = State.OUTSIDE;
		StringBuilder unquotedToken = new StringBuilder();
		StringBuilder quotedToken = new StringBuilder();
		int bracketDepth = 0;
		
		tokenLoop:
		while ((pos < end) )
		{
			char c = text.charAt(pos++ );
			switch (state)
			{
				case OUTSIDE:
					if (isQuoteChar(c))
					{
						// Outside quotes, an escaped quote is literal and opens no region. This
						// does not depend on escapeChars.
						if (oddPreviousEscapes())
						{
							// Drops one backslash from both forms. For example, three backslashes
							// followed by a quote leave two backslashes and the quote.
							unquotedToken.setLength(unquotedToken.length() - 1);
							quotedToken.setLength(quotedToken.length() - 1);
							
							// If this states true, then the quote character has been preceded by
							// some escape characters (an odd number)
							// Always use the last escapecharacter,
							// in order to generate a valid filepath for the OS
							unquotedToken.append(c);
							quotedToken.append(c);
						}
						else
						// Change state
						{
							state = State.INQUOTE;
							// Record the type of quote start
							quoted = c;
							// The opening quote goes only into the quoted form, so the value has
							// its quotes stripped.
							quotedToken.append(c);
						}
					}
					else if (c == '(')
					{
						if (oddPreviousEscapes())
						{
							unquotedToken.setLength(unquotedToken.length() - 1);
							quotedToken.setLength(quotedToken.length() - 1);
							
							// The bracket has been preceded by an odd number of
							// escape characters, so keep it as a literal character
							unquotedToken.append(c);
							quotedToken.append(c);
						}
						else
						{
							// Inside a bracketed expression, spaces and quotes do not split the
							// token. The bracket is kept in both forms.
							state = State.INEXPRESSION;
							// Record the type of quote start
							quoted = c;
							unquotedToken.append(c);
							quotedToken.append(c);
						}
					}
					else if (isDelimiterChar(c))
					{
						if (oddPreviousEscapes())
						{
							unquotedToken.setLength(unquotedToken.length() - 1);
							quotedToken.setLength(quotedToken.length() - 1);
							
							// We were not inside a quote, but the whitespace is
							// preceded by a backslash. So ignore this whitespace.
							unquotedToken.append(DELIMITER);
							quotedToken.append(DELIMITER);
						}
						else
						// End of token
						{
							break tokenLoop;
						}
					}
					else
					// Not special case
					{
						unquotedToken.append(c);
						quotedToken.append(c);
					}
					break;
				case INEXPRESSION:
					// Depth is updated after the switch, so a depth of 1 means this ')' closes the
					// outermost bracket. In "f(a(b))" the inner ')' stays inside the expression.
					if ((quoted == '(') && (c == ')') && (bracketDepth == 1))
					{
						state = State.OUTSIDE;
						quoted = ' ';
					}
					unquotedToken.append(c);
					quotedToken.append(c);
					break;
				case INQUOTE:
					if (quoted == c && isQuoteChar(c))
					{
						// This needs escapeChars and exactly one backslash. With two backslashes
						// the quote closes the region.
						if (isEscaped())
						{
							// Right before this quote there is a backslash, and
							// before that, there isn't one.
							// Remove the backslash, and append only the quote
							// character
							unquotedToken.setLength(unquotedToken.length() - 1);
							// The backslash is removed only from the value; the quoted form keeps
							// it.
							unquotedToken.append(c);
							quotedToken.append(c);
						}
						else
						// Wasnt escaped - end of quoted token, change state
						{
							state = State.OUTSIDE;
							quoted = ' ';
							quotedToken.append(c);
						}
					}
					else
					// Non-quote character in quotes
					{
						unquotedToken.append(c);
						quotedToken.append(c);
					}
					break;
			}
			
			// Update the bracket depth counter if required. An escaped bracket outside an
			// expression is a literal character and is not counted.
			if(state != State.INQUOTE && !(state == State.OUTSIDE && oddPreviousEscapes()))
			{
				if(c == '(')
				{
					bracketDepth++;
				}
				else if(c == ')')
				{
					bracketDepth--;
				}
			}
			
			// If we get below 0, we have an extra close bracket.
			if(bracketDepth < 0)
			{
				throw new ParseException(Messages.MISMATCHED_BRACKETS);
			}
		}

		// Running out of text while inside a quote or expression is an error.
		if (state == State.INQUOTE)
		{
			throw new MismatchedQuotesException();
		}
		else if(state == State.INEXPRESSION)
		{
			throw new ParseException(Messages.MISMATCHED_BRACKETS);
		}

		// Remove delimiters
		while ((pos < end) && text.charAt(pos) == ' ')
		{
			pos++ ;
		}

		return new Token(unquotedToken.toString(), quotedToken.toString());
	}

	/**
	 * Checks if there is an odd number of consecutive backslashes ("\")
	 * immediately before the character just read (at pos-1), scanning
	 * backwards from pos-2.
	 */
	private boolean oddPreviousEscapes()
	{
		boolean odd = false;
		// Scans back from the character before the one just read and stops at the first
		// non-backslash.
		for (int i = pos - 2 ; ((i >= 0)) ; i-- )
		{
			char c = text.charAt(i);
			if (c == '\\')
			{
				odd = !odd; // switch
			}
			else
			// Not a backslash
			{
				break;
			}
		}

		return odd;
	}

	/**
	 * Checks if the current text has an escaped quote. The quotes can be escaped only when:
	 * - escape chars are allowed
	 * - there is one backslash before the quotes
	 * 
	 * @return true if the current text has an escaped quotes
	 */
	private boolean isEscaped()
	{
		return escapeChars && checkCharAt(pos - 2, '\\') && !checkCharAt(pos - 3, '\\');
	}
	
	/**
	 * Checks if the character at the given index is the same as the input
	 * @param i - the given index
	 * @param c - the character for comparation
	 */
	private boolean checkCharAt(int i, char c)
	{
		// Index 0 and negative indexes never match.
		if (i > 0 && text.charAt(i) == c)
		{
			return true;
		}
		return false;
	}

	/**
	 * Checks if the character is a delimiter character (space)
	 */
	private static boolean isDelimiterChar(char c)
	{
		if (DELIMITER.indexOf(c) != -1)
		{
			return true;
		}
		return false;
	}

	/**
	 * Checks if the character is a quote character (") or ('). - cpp escapechars \r or \n are not quotes, these should be ignored
	 */
	private static boolean isQuoteChar(char c)
	{
		if (QUOTES.indexOf(c) != -1)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Get the current position of the tokeniser
	 * @return The current position
	 */
	public int getPos()
	{
		return pos;
	}
}
