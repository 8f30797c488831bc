package com.belbelio.debug.interpreter.ds.parser;

/**
 * <p>
 * The basic token produced by parsing an input string. Two values are provided with the basic token.
 * The 'value' contains the token value with quotes striped. The 'quotedValue' is the raw string with quotes in place.
 * <pre>
 *    example Token
 *  {
 *    value: Hi There
 *    quotedValue: "Hi There"
 *  }
 * </pre>
 * 
 * Note: this class is not thread safe.
 */
public class Token
{

	private String value;
	private String quotedValue;

	/**
	 * Constructs a new Token object
	 */
	public Token(String value, String quotedValue)
	{
		setValue(value);
		// Neither string is checked, so both may be null.
		this.quotedValue = quotedValue;
	}

	/**
	 * @return the value
	 */
	public String getValue()
	{
		return value;
	}
	
	public String getQuotedValue()
	{
		return quotedValue;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object clone()
	{
		// Strings are immutable, so the copy is independent of this token.
		return new Token(value, quotedValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return value;
	}
}
